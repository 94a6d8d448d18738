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
