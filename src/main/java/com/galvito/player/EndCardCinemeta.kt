package com.galvito.player

import android.util.Log
import com.galvito.stremio.StremioDeepLink
import com.galvito.subtitles.CinemetaCache
import com.galvito.subtitles.CinemetaCatalogEntry
import com.galvito.subtitles.CinemetaClient
import com.galvito.subtitles.CinemetaMeta
import com.galvito.subtitles.ContentType
import com.galvito.subtitles.TitleMatch

/**
 * Looks up Cinemeta data for the end card, logging and returning null or empty when Cinemeta has
 * no answer.
 */
class EndCardCinemeta(
    private val client: CinemetaClient,
    private val cache: CinemetaCache,
) {
    data class Subject(val imdbId: String, val type: ContentType, val meta: CinemetaMeta)

    /** The movie/series being watched, with full metadata; null when Cinemeta can't name it. */
    fun subject(request: PlaybackRequest): Subject? {
        val name = request.showName ?: return null
        /**
         * A season/episode marks a series; anything else is searched as a movie.
         */
        val type = if (request.seasonEpisode != null) ContentType.SERIES else ContentType.MOVIE
        val hit = cache.get(type, name)
            ?: client.search(name, type)?.takeIf { TitleMatch.titlesMatch(name, it.name) }?.also { cache.put(type, name, it) }
        if (hit == null) {
            Log.i(TAG, "cinemeta has no ${type.path} matching \"$name\"")
            return null
        }
        /**
         * Meta is fetched on every call, even on a cache hit; only the search result is cached.
         */
        val meta = client.meta(type, hit.imdbId) ?: run {
            Log.i(TAG, "cinemeta has no meta for ${hit.imdbId}")
            return null
        }
        return Subject(hit.imdbId, type, meta)
    }

    /**
     * The Stremio deep link to the episode that follows [current], when that episode
     * is not among this torrent's files; null for movies or when there is no next episode.
     */
    fun nextInStremio(subject: Subject, current: SeasonEpisode, nowMs: Long): NextInStremio? {
        if (subject.type != ContentType.SERIES) return null
        val next = CinemetaNextEpisode.next(subject.meta.videos, current, nowMs) ?: run {
            Log.i(TAG, "cinemeta has no next episode after S${current.season}E${current.episode}")
            return null
        }
        val title = buildString {
            append("${subject.meta.name} S${next.season} E${next.episode}")
            // Gives e.g. "Show S2 E5 — Pilot"; a blank episode name drops the dash part.
            if (next.name.isNotBlank()) append(" — ${next.name}")
        }
        Log.i(TAG, "next episode is not in this torrent: $title (${next.id})")
        return NextInStremio(StremioDeepLink.detail(subject.type.path, subject.imdbId, next.id), title)
    }

    /** Catalog entries for the end card's poster row, taken from the subject's first genre. */
    fun suggestions(subject: Subject): List<CinemetaCatalogEntry> {
        // Only the first genre is used; with no genres the catalog is never fetched.
        val genre = subject.meta.genres.firstOrNull() ?: run {
            Log.i(TAG, "no genres for ${subject.imdbId}; no suggestions row")
            return emptyList()
        }
        val catalog = client.catalog(subject.type, genre)
        val picks = Suggestions.forCard(catalog, subject.imdbId)
        Log.i(TAG, "suggestions: ${picks.size} of ${catalog.size} \"$genre\" ${subject.type.path} titles")
        return picks
    }

    private companion object {
        const val TAG = "FFEndCard"
    }
}
