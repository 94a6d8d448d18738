package com.galvito.subtitles

import com.galvito.core.filter.Profile
import com.galvito.core.profanity.TermMatcher

/**
 * Decides whether the cues of an embedded subtitle track contain a term from
 * one of the profile's enabled categories and should therefore trigger a mute.
 */
class EmbeddedTrackSource(
    private val matcher: TermMatcher,
    private val profile: Profile,
) {
    /** Should this cue batch trigger a mute? */
    fun shouldMute(cueTexts: List<CharSequence?>): Boolean {
        val enabled = profile.enabledCategories
        // No enabled category means no match can count, so skip running the matcher.
        if (enabled.isEmpty()) return false
        return cueTexts.any { text ->
            text != null && matcher.findMatches(text.toString()).any { it.entry.category in enabled }
        }
    }
}
