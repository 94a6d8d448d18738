package com.galvito.core.profanity

import com.galvito.core.filter.Profile
import com.galvito.core.subtitles.SubtitleCue
import com.galvito.core.timeline.FilterEvent
import com.galvito.core.timeline.FilterTimeline

/**
 * Scans subtitle cues and produces a [FilterTimeline] consistent with
 * the active [Profile]. The highest-severity enabled match per cue
 * wins, and only its category is recorded on the event.
 */
class ProfanityScanner(
    dictionary: Dictionary,
    val profile: Profile,
) {
    private val matcher = TermMatcher(dictionary)

    fun scan(cues: List<SubtitleCue>): FilterTimeline {
        // OFF returns the empty timeline without running the matcher.
        if (profile == Profile.OFF) return FilterTimeline.EMPTY
        val events = mutableListOf<FilterEvent>()
        for (cue in cues) {
            val hit = matcher.findMatches(cue.text)
                .filter { profile.enables(it.entry.category) }
                .maxByOrNull { it.entry.severity.level }
            // Cues without an enabled match add no event.
            if (hit != null) {
                events += FilterEvent(
                    startMs = cue.startMs,
                    endMs = cue.endMs,
                    category = hit.entry.category,
                )
            }
        }
        return FilterTimeline(events)
    }
}
