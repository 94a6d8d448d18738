package com.galvito.player

/**
 * Mutes and unmutes playback through [applyVolume], calling it only when the mute state changes.
 */
class MuteController(private val applyVolume: (Float) -> Unit) {

    /**
     * Starts unmuted, matching full volume.
     */
    private var muted = false

    val isMuted: Boolean get() = muted

    fun setMuted(value: Boolean) {
        if (value == muted) return
        muted = value
        applyVolume(if (value) 0f else 1f)
    }

    /** Back to full volume and unmuted, whatever the current state. */
    fun restore() {
        muted = false
        // Unlike setMuted, this always calls applyVolume, even when already unmuted.
        applyVolume(1f)
    }
}
