package com.galvito.update

/** Decides whether an automatic update check is due, based on when the last one happened. */
object UpdateSchedule {

    /** Once every 6 hours. */
    const val INTERVAL_MS: Long = 6L * 60 * 60 * 1000

    /**
     * Should we check for an update now?
     *
     * @param manual true for an explicit user-initiated check,
     *               which always checks regardless of the schedule.
     */
    fun shouldCheck(lastCheckAt: Long, now: Long, manual: Boolean = false): Boolean {
        if (manual) return true
        // Never checked, or the stored timestamp is in the future (clock changed backwards) → check now.
        // Without the `lastCheckAt > now` guard a backwards clock jump would defer the next check until the clock caught up.
        if (lastCheckAt <= 0L || lastCheckAt > now) return true
        // A check is due at exactly the interval: INTERVAL_MS is 21,600,000, so lastCheckAt 1,000
        // and now 21,601,000 is due.
        return now - lastCheckAt >= INTERVAL_MS
    }
}
