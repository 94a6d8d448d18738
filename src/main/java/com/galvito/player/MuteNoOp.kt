package com.galvito.player

/** A mute callback for [PlayerActivity] that deliberately does nothing. */
internal object MuteNoOp : (Float) -> Unit {
    /**
     * The volume value is ignored, so muting leaves playback audio unchanged.
     */
    override fun invoke(volume: Float) = Unit
}
