package com.galvito.player

import kotlin.jvm.internal.Lambda

/** Volume setter used once the player is released; it ignores every value. */
internal object PlayerActivityReleaseVolume : Lambda<Unit>(1), (Float) -> Unit {
    /**
     * The value is discarded, so volume changes after release have no effect.
     */
    override fun invoke(volume: Float) = Unit
}
