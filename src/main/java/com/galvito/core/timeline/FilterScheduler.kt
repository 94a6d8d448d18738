package com.galvito.core.timeline

/**
 * Decides whether the audio must be muted at a position and when to look again.
 *
 * Every window is expanded by [preRollMs] on the left and [postRollMs] on the right and
 * evaluated with plain point-in-window logic, so the muted region starts early and ends
 * late.
 *
 * Immutable snapshot over a timeline: expanded windows are overlap-merged once at
 * construction, so [evaluate] is one binary search (O(log n)). To apply a changed offset,
 * build a new scheduler via [withOffset].
 *
 * @param offsetMs shifts the whole timeline by this many ms: position `p` is looked up as
 *   `p + offsetMs`. Negative values shift lookups earlier.
 */
class FilterScheduler(
    val timeline: FilterTimeline,
    val preRollMs: Long = DEFAULT_PRE_ROLL_MS,
    val postRollMs: Long = DEFAULT_POST_ROLL_MS,
    val offsetMs: Long = 0,
) {
    private val windowStarts: LongArray
    private val windowEnds: LongArray

    init {
        require(preRollMs >= 0) { "preRollMs must be >= 0, was $preRollMs" }
        require(postRollMs >= 0) { "postRollMs must be >= 0, was $postRollMs" }

        // Events arrive sorted by startMs and all pads are uniform, so a single forward
        // pass with a merge into the last window does the interval-union job.
        val starts = ArrayList<Long>(timeline.size)
        val ends = ArrayList<Long>(timeline.size)
        for (event in timeline.events) {
            // The start is clamped at 0, so an event near the start never yields a negative window
            // start.
            val paddedStart = maxOf(0L, event.startMs - preRollMs)
            val paddedEnd = event.endMs + postRollMs
            // "<=" merges windows that only touch, since ends are exclusive. A window is only ever
            // extended, never shortened, because an earlier long event may end after a later one.
            if (ends.isNotEmpty() && paddedStart <= ends.last()) {
                if (paddedEnd > ends.last()) ends[ends.size - 1] = paddedEnd
            } else {
                starts.add(paddedStart)
                ends.add(paddedEnd)
            }
        }
        // The starts are strictly increasing and the windows are disjoint, because each new start
        // lies beyond the previous end. The binary search depends on this.
        windowStarts = starts.toLongArray()
        windowEnds = ends.toLongArray()
    }

    /** Mute state at [positionMs] and the next instant the state could change. */
    fun evaluate(positionMs: Long): Decision {
        // With offsetMs = 1000, position 4000 is looked up as 5000. Returned boundaries subtract
        // the offset to get back to player positions.
        val p = positionMs + offsetMs
        // The last window starting at or before p is the only one that can contain p —
        // every earlier window ends even further behind.
        val i = lastWindowStartingAtOrBefore(p)
        // Windows are end-exclusive. With default rolls, an event from 1000 to 2000 mutes from 800
        // up to but not including 2200.
        if (i >= 0 && p < windowEnds[i]) {
            return Decision(muted = true, nextBoundaryMs = windowEnds[i] - offsetMs)
        }
        // This start is greater than p because i is the last start at or before p. The result is
        // null once p is past every window start.
        val next = if (i + 1 < windowStarts.size) windowStarts[i + 1] - offsetMs else null
        return Decision(muted = false, nextBoundaryMs = next)
    }

    /** A copy of this scheduler with a new [offsetMs]; the timeline is shared. */
    fun withOffset(offsetMs: Long): FilterScheduler =
        FilterScheduler(timeline, preRollMs, postRollMs, offsetMs)

    /** Index of the last window whose start is <= [t], or -1 if none. */
    private fun lastWindowStartingAtOrBefore(t: Long): Int {
        var lo = 0
        var hi = windowStarts.size - 1
        var found = -1
        while (lo <= hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (windowStarts[mid] <= t) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    companion object {
        /** Default lead-in before each event. */
        const val DEFAULT_PRE_ROLL_MS = 200L

        /** Default tail after each event. */
        const val DEFAULT_POST_ROLL_MS = 200L
    }
}
