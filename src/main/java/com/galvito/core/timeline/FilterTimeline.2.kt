package com.galvito.core.timeline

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
        if (gap <= 50L) {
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
