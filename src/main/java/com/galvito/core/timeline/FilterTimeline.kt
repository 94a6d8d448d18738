package com.galvito.core.timeline

/**
 * An immutable, normalized collection of filter events. Two timelines with the same
 * events compare equal.
 */
class FilterTimeline(events: Collection<FilterEvent>) {

    /** Normalized events, sorted by [FilterEvent.startMs]. */
    val events: List<FilterEvent> = normalize(events)

    val isEmpty: Boolean get() = events.isEmpty()
    val size: Int get() = events.size

    /**
     * Equality compares only the normalized list, and hashCode uses that same list so the two stay
     * consistent.
     */
    override fun equals(other: Any?) = other is FilterTimeline && other.events == events
    override fun hashCode() = events.hashCode()
    override fun toString() = "FilterTimeline(${events.size} events)"

    companion object {
        /** A timeline with nothing to filter. */
        val EMPTY = FilterTimeline(emptyList())

        /** Maximum gap, in ms, across which adjacent events are merged. */
        internal const val MERGE_GAP_MS = 50L
    }
}

/**
 * Canonicalize a list of events:
 *   1. Sort by start time, then end time.
 *   2. Merge overlapping AND adjacent (gap <= 50 ms) intervals.
 *
 * Pure function.
 */
internal fun normalize(input: Collection<FilterEvent>): List<FilterEvent> {
    if (input.isEmpty()) return emptyList()
    val sorted = input.sortedWith(compareBy({ it.startMs }, { it.endMs }))
    val out = ArrayList<FilterEvent>(sorted.size)
    var current = sorted[0]
    for (i in 1 until sorted.size) {
        val next = sorted[i]
        val gap = next.startMs - current.endMs
        // A negative gap is an overlap. For example, an event ending at 100 and the next starting
        // at 150 give a gap of 50, so they merge.
        if (gap <= FilterTimeline.MERGE_GAP_MS) {
            // A contained event can end earlier, so the later end is kept.
            current = if (next.endMs > current.endMs) current.copy(endMs = next.endMs) else current
        } else {
            out.add(current)
            current = next
        }
    }
    out.add(current)
    return out
}
