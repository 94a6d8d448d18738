package com.galvito.player

import com.galvito.core.timeline.FilterScheduler
import com.galvito.subtitles.EmbeddedTrackSource
import com.galvito.subtitles.ResolveStep
import com.galvito.subtitles.SubtitleFormat
import java.io.File

/**
 * How filtering will work for the currently open episode — everything the UI
 * needs to:
 *
 *  - decide whether playback may start (allowsPlayback)
 *  - show a visible banner describing the filtering status (bannerText)
 */
sealed class FilterMode {
    /** Resolve in progress — playback must NOT start. */
    data class Pending(
        val step: ResolveStep = ResolveStep.IDENTIFY,
        // Whether the resolve concerns an embedded subtitle track.
        val embeddedTrack: Boolean = false,
    ) : FilterMode()

    /** The user turned filtering off — play unfiltered, persistent banner. */
    object Off : FilterMode()

    /** Filtering from an external subtitle file. */
    data class Timeline(
        val scheduler: FilterScheduler,
        /** Language of the subtitle file being filtered. */
        val lang: String,
        val subtitleFile: File,
        val format: SubtitleFormat,
    ) : FilterMode()

    /** Filtering from an embedded/internal video subtitle track. */
    data class Embedded(
        val source: EmbeddedTrackSource,
    ) : FilterMode()

    /**
     * Filtering is impossible for this episode — playback is blocked.
     */
    data class Unfiltered(
        val reason: String,
    ) : FilterMode()

    /**
     * The viewer acknowledged the [Unfiltered] state: playback is allowed,
     * the video plays UNFILTERED, and the persistent "Not filtering" banner
     * remains.
     */
    data class UnfilteredAcknowledged(
        val reason: String,
    ) : FilterMode()

    /**
     * True when the not-filtering state must stay visible as a persistent
     * banner.
     */
    val isPersistentBanner: Boolean
        get() = this is Pending ||
            this is Off ||
            this is Unfiltered ||
            this is UnfilteredAcknowledged

    /** Whether playback may start in this mode. */
    val allowsPlayback: Boolean
        get() = when (this) {
            is Timeline, is Embedded -> true
            // Explicit opt-out, or acknowledged "play unfiltered".
            Off, is UnfilteredAcknowledged -> true
            is Pending, is Unfiltered -> false
        }

    /** Human-readable banner text — every state visibly discloses filtering status. */
    fun bannerText(): String = when (this) {
        is Pending -> "Checking subtitles…"
        // Off still shows a banner: isPersistentBanner includes it, and allowsPlayback lets it
        // play unfiltered. Only Timeline and Embedded drop the persistent banner. Because
        // FilterMode is sealed, this when needs no else, so a new subclass will not compile until
        // it gets banner text. For Unfiltered, only a reason starting with the exact prefix "could
        // not identify the episode" gets that message; any other reason reads as "no subtitles
        // found".
        Off -> "Filtering off"
        is Timeline -> "Filtering: subtitles from add-on (${lang})"
        is Embedded -> "Filtering from video subtitle track"
        is Unfiltered ->
            if (reason.startsWith("could not identify the episode")) {
                "Not filtering: could not identify the episode"
            } else {
                "Not filtering: no subtitles found"
            }
        is UnfilteredAcknowledged -> "Not filtering"
    }
}
