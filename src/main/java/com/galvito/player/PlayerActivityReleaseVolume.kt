package com.galvito.player


/** Volume setter used once the player is released; it ignores every value. */
internal object PlayerActivityReleaseVolume : (Float) -> Unit {
    /**
     * The value is discarded, so volume changes after release have no effect.
     */
    override fun invoke(volume: Float) = Unit
}
