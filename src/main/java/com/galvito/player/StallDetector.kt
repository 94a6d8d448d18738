/*
 * Reports a stall once buffering continues with zero download speed for the threshold time; call
 * feed with each new progress sample.
 */
package com.galvito.player

class StallDetector(private val thresholdMs: Long = DEFAULT_THRESHOLD_MS) {
    private var stallingSinceMs: Long? = null

    fun feed(nowMs: Long, downloadSpeed: Long, swarmPaused: Boolean, buffering: Boolean): StallState {
        if (downloadSpeed > 0 || swarmPaused || !buffering) {
            stallingSinceMs = null
            return StallState.OK
        }
        // The first stalled sample starts the clock; e.g. first at 1000 ms, STALLED from 31000 ms
        // with the default threshold.
        val since = stallingSinceMs ?: nowMs.also { stallingSinceMs = it }
        return if (nowMs - since >= thresholdMs) StallState.STALLED else StallState.OK
    }

    fun reset() {
        stallingSinceMs = null
    }

    companion object {
        const val DEFAULT_THRESHOLD_MS = 30_000L
    }
}
