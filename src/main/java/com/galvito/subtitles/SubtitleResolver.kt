package com.galvito.subtitles

import android.util.Log
import com.galvito.core.subtitles.SrtParser
import com.galvito.core.subtitles.SubtitleCue
import com.galvito.core.subtitles.VttParser
import com.galvito.player.PlaybackRequest
import com.galvito.player.SeasonEpisode
import java.io.File

/**
 * Turns a playback request into parsed subtitle cues.
 *
 * Two independent identifications are used:
 *
 *  - **OpenSubtitles moviehash** identifies the file, byte for byte.
 *  - **Cinemeta** identifies the show the request was labelled as.
 *
 * The order is:
 *
 *   fingerprint -> check the hash against what we have already fetched -> Cinemeta
 *
 * Cinemeta is only consulted when there is no cached hit by hash and no cached Cinemeta result. Its
 * result is cached by show name.
 *
 * Every give-up is logged with the step and the reason.
 */
class SubtitleResolver(
    private val cinemeta: CinemetaClient,
    private val hasher: Hasher,
    private val subtitles: StremioSubtitlesClient,
    private val cache: SubtitleCache,
    private val cinemetaCache: CinemetaCache,
) {

    fun resolve(
        request: PlaybackRequest,
        videoDurationMs: Long = -1L,
        onProgress: (ResolveStep) -> Unit = {},
    ): Resolution {
        var step = ResolveStep.IDENTIFY

        val showName = request.showName
            ?: return notFound(step, "no show name could be read from the intent")

        if (request.seasonEpisode == null && request.looksLikeEpisode) {
            return notFound(step, "could not identify the episode from \"${request.title}\"")
        }

        val type = if (request.seasonEpisode != null) ContentType.SERIES else ContentType.MOVIE

        // ── 1. Fingerprint the file ────────────────────────────────────────────────────────
        step = ResolveStep.FINGERPRINT
        onProgress(step)
        val started = System.currentTimeMillis()
        val hashed = hasher.hash(request.uri)
        val hashMs = System.currentTimeMillis() - started
        if (hashed != null) Log.i(TAG, "moviehash ${hashed.hash} over ${hashed.size} bytes in ${hashMs}")
        else Log.w(TAG, "no moviehash after $hashMs ms for ${request.uri} (no bytes yet, or the server refused the range)")

        // ── 2. If the hash is already known, nothing else is needed ────────────────────────
        hashed?.let { file ->
            cache.getByHash(file.hash)?.let { text ->
                parse(text)?.let { (cues, format) ->
                    Log.i(TAG, "cache hit by hash ${file.hash} (${cues.size} cues)")
                    onProgress(ResolveStep.FIND_SUBTITLES)
                    return Resolution.Found(cues, cache.fileByHash(file.hash), format, "")
                }
            }
        }

        // ── 3. Map the show name to an imdb id ─────────────────────────────────────────────
        step = ResolveStep.IDENTIFY
        onProgress(step)
        var found = cinemetaCache.get(type, showName)
        if (found != null) {
            Log.i(TAG, "cinemeta cache hit for \"$showName" + "" + found.imdbId)
        } else {
            found = cinemeta.search(showName, type)
                ?: return notFound(step, "Cinemeta found no ${type.path} named \"$showName\"")

            // Reject a Cinemeta hit whose name does not look like the requested title.
            if (!TitleMatch.titlesMatch(showName, found.name)) {
                return notFound(step, "Cinemeta match \"${found.name}\" does not look like \"$showName\"")
            }
            cinemetaCache.put(type, showName, found)
        }

        val id = when (val se = request.seasonEpisode) {
            null -> found.imdbId
            else -> "${found.imdbId}:${se.season}:${se.episode}"
        }

        // ── 4. Ask the add-on ──────────────────────────────────────────────────────────────
        step = ResolveStep.FIND_SUBTITLES
        onProgress(step)

        // The cache key is built from the imdb id, the episode and the hash, if there is one.
        val key = SubtitleCache.key(found.imdbId, request.seasonEpisode, hashed?.hash)
        cache.get(key)?.let { text ->
            parse(text)?.let { (cues, format) ->
                Log.i(TAG, "cache hit $key (${cues.size} cues)")
                return Resolution.Found(cues, cache.file(key), format, "")
            }
        }

        // ask by hash and size first
        val byHash = hashed?.let { subtitles.list(type, id, it.hash, it.size) }.orEmpty()
        // when the hash gets no answer, fall back to asking by id alone
        val entries = byHash.ifEmpty { subtitles.list(type, id, null, null) }

        val route = when {
            byHash.isNotEmpty() -> "hash"
            request.seasonEpisode != null -> "episode"
            else -> "movie"
        }

        val candidates = StremioSubtitlesClient.englishCandidates(entries)
        Log.i(TAG, "add-on for $id: ${byHash.size} by hash, ${entries.size} in all (route=$route), ${candidates.size} English candidate(s)")
        if (candidates.isEmpty()) {
            return notFound(step, "add-on has no subtitles for $id")
        }
        if (videoDurationMs <= 0) Log.w(TAG, "video duration unknown for $id: skipping the runtime-fit check")

        // ── 5. Download, parse, and prove it fits ──────────────────────────────────────────
        for (entry in candidates.take(MAX_CANDIDATES)) {
            val text = subtitles.download(entry.url)
            if (text == null) {
                Log.w(TAG, "could not download ${entry.id} from ${entry.url}")
                continue
            }
            val parsed = parse(text) ?: continue
            val (cues, format) = parsed

            // A subtitle whose last cue does not fit the video runtime most likely belongs to a
            // different file.
            val lastEndMs = cues.maxOf { it.endMs }
            if (videoDurationMs > 0 && !fitsRuntime(lastEndMs, videoDurationMs)) {
                Log.w(TAG, "rejecting ${entry.id}" + "" + "$lastEndMs ms does not fit video $videoDurationMs")
                continue
            }

            Log.i(TAG, "resolved $id via ${entry.id} (route=$route, cinemeta=\"${found.name}\", " +
                "${cues.size} cues, last cue ${lastEndMs} ms, video ${videoDurationMs}")
            return Resolution.Found(
                cues = cues,
                file = cache.put(key, text, hashed?.hash),
                format = format,
                lang = entry.lang,
            )
        }

        return notFound(
            step,
            if (videoDurationMs > 0) "subtitles did not fit the video runtime"
            else "add-on has no usable subtitles for $id",
        )
    }

    private fun parse(text: String): Pair<List<SubtitleCue>, SubtitleFormat>? {
        val format = SubtitleFormat.detect(text)
        val cues = try {
            when (format) {
                SubtitleFormat.VTT -> VttParser.parse(text)
                SubtitleFormat.SRT -> SrtParser.parse(text)
            }
        } catch (e: Exception) {
            // A subtitle file is untrusted input. Treat a throw like a file with no cues.
            Log.w(TAG, "parser threw: ${e.message}")
            emptyList()
        }
        return if (cues.isEmpty()) null else cues to format
    }

    private fun notFound(step: ResolveStep, reason: String): Resolution.NotFound {
        Log.w(TAG, "unfiltered: gave up at $step - $reason")
        return Resolution.NotFound(reason)
    }

    companion object {
        private const val TAG = "FFResolver"
        private const val MAX_CANDIDATES = 3

        /**
         * A subtitle fits when its last cue ends between 0.5x and 1.1x of the video duration.
         */
        private const val MIN_RUNTIME_RATIO = 0.5
        private const val MAX_RUNTIME_RATIO = 1.1

        fun fitsRuntime(lastEndMs: Long, videoDurationMs: Long): Boolean {
            val ratio = lastEndMs.toDouble() / videoDurationMs
            return ratio in MIN_RUNTIME_RATIO..MAX_RUNTIME_RATIO
        }
    }
}
