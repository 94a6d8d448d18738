package com.galvito.player

import com.galvito.subtitles.CinemetaVideo
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The episode that follows [current] in Cinemeta's video list; null when [current]
 * is not listed, when it is the last one, when the next one is a special (season 0)
 * or when it has not been released yet.
 */
object CinemetaNextEpisode {

    /**
     * Returns only the entry directly after the current one; nothing further down the list is
     * tried.
     */
    fun next(videos: List<CinemetaVideo>, current: SeasonEpisode, nowMs: Long): CinemetaVideo? {
        // The first entry with the same season and episode wins; later duplicates are ignored.
        val index = videos.indexOfFirst { it.season == current.season && it.episode == current.episode }
        if (index < 0) return null

        val candidate = videos.getOrNull(index + 1) ?: return null
        // A special right after the current episode ends the search; it is not skipped over.
        if (candidate.season == 0) return null
        return candidate.takeIf { it.isReleased(nowMs) }
    }

    // A missing or unparseable release date counts as released.
    private fun CinemetaVideo.isReleased(nowMs: Long): Boolean {
        val stamp = released ?: return true
        val releaseMs = try {
            releasedFormat().parse(stamp)?.time
        } catch (e: ParseException) {
            null
        }
        return releaseMs == null || releaseMs <= nowMs
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own instance.
     */
    private fun releasedFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The trailing 'Z' is a literal in the pattern, so UTC must be set here or stamps
            // would be read in the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }
}
