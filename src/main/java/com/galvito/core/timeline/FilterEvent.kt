package com.galvito.core.timeline

import com.galvito.core.filter.Category

/** A time window of [category] content, in ms, to which [action] applies. */
data class FilterEvent(
    val startMs: Long,
    val endMs: Long,
    val category: Category,
    val action: FilterAction = FilterAction.MUTE,
) {
    init {
        require(startMs >= 0) { "startMs must be >= 0, was $startMs" }
        // A zero-length event (endMs == startMs) is allowed. A violation throws
        // IllegalArgumentException.
        require(endMs >= startMs) { "endMs ($endMs) must be >= startMs ($startMs)" }
    }

    /**
     * Never negative, given the checks in init.
     */
    val durationMs: Long get() = endMs - startMs
}
