/*
 * Chooses where playback starts from the request's start time and a saved resume point, and
 * decides whether the current position is saved, cleared or ignored.
 */
package com.galvito.player

object ResumeDecision {
    const val SAVED_POSITION_THRESHOLD_MS = 10_000L
    const val INTENT_START_THRESHOLD_MS = 5_000L
    const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    const val END_MARGIN_MS = 15_000L

    /**
     * An explicit start of 5 s or more always wins, so a saved point only matters otherwise; e.g.
     * start 0, saved 60000 and age one day returns 60000.
     */
    fun choose(intentStartMs: Long, savedMs: Long?, savedAgeMs: Long?): Long {
        if (intentStartMs >= INTENT_START_THRESHOLD_MS) return intentStartMs
        if (savedMs == null || savedAgeMs == null) return intentStartMs
        if (savedMs <= SAVED_POSITION_THRESHOLD_MS) return intentStartMs
        if (savedAgeMs < 0 || savedAgeMs > MAX_AGE_MS) return intentStartMs
        return savedMs
    }

    fun saveAction(positionMs: Long, durationMs: Long, ended: Boolean): SaveAction = when {
        ended -> SaveAction.FORGET
        // With duration 600000, any position from 585000 on counts as finished and clears the
        // entry.
        durationMs > 0 && positionMs >= durationMs - END_MARGIN_MS -> SaveAction.FORGET
        positionMs <= 0 -> SaveAction.IGNORE
        else -> SaveAction.SAVE
    }

    enum class SaveAction { SAVE, FORGET, IGNORE }
}
