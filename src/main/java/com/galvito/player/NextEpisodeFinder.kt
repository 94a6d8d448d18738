package com.galvito.player

import com.galvito.stremio.StreamUrl
import com.galvito.stremio.TorrentFile
import com.galvito.subtitles.TitleMatch

/**
 * Pure, synchronous core of next-episode detection: finds the next episode's
 * [TorrentFile] inside the already-fetched torrent file list, by episode order.
 *
 * Selection is by season/episode NUMBER parsed from the file name, never by a
 * file-list index delta. Only video files whose name parses to an episode and
 * matches the show are considered; samples and trailers are skipped.
 */
object NextEpisodeFinder {

    private val VIDEO_EXTENSIONS = setOf(
        "mkv", "mp4", "avi", "m4v", "mov", "ts", "m2ts",
        "mpg", "mpeg", "webm", "wmv", "flv", "ogv"
    )
    private val SAMPLE = Regex("""\b(sample|trailer)\b""", RegexOption.IGNORE_CASE)
    private val EXTENSION = Regex("""\.([A-Za-z0-9]{2,4})$""")

    /**
     * @param files    The torrent file list.
     * @param showName The show name the target file must match. Null skips this check.
     * @param current  Season/episode of the episode that finished.
     * @return The next episode to play, or null when there is none.
     */
    fun fromFiles(files: List<TorrentFile>, showName: String?, current: SeasonEpisode): NextEpisode? {
        if (files.size < 2) return null

        // The index is taken before non-video files are dropped, so it stays the file's position
        // in the full torrent list and can address the file in the stream URL.
        val candidates = files.mapIndexedNotNull { index, file -> candidate(index, file, showName) }
        if (candidates.isEmpty()) return null

        // Next episode of the current season (lowest number above current)…
        var target = candidates
            .filter { it.se.season == current.season && it.se.episode > current.episode }
            .minByOrNull { it.se.episode }?.se

        // …else the first episode of the next season.
        if (target == null) {
            // Lowest later season, then lowest episode in it: from S01E10 with S02E03 and S03E01
            // present, S02E03 is chosen, not necessarily an episode 1.
            target = candidates
                .filter { it.se.season > current.season }
                .minWithOrNull(compareBy({ it.se.season }, { it.se.episode }))?.se
        }
        target ?: return null

        // Among the target episode's files pick the biggest.
        val best = candidates.filter { it.se == target }.maxByOrNull { it.file.length } ?: return null
        // Among equal lengths, the first file in list order wins. The last flag is true only when
        // the target came from a later season.
        return NextEpisode(best.index, best.file, best.se, target.season != current.season)
    }

    /** A playable file URL in the same Stremio stream, or null if [currentUri] is not a parseable stream URL. */
    fun streamUrl(currentUri: String, fileIndex: Int): String? {
        val stream = StreamUrl.parse(currentUri) ?: return null
        return "${stream.baseUrl}/${stream.infoHash}/$fileIndex"
    }

    private data class Candidate(val index: Int, val file: TorrentFile, val se: SeasonEpisode)

    private fun candidate(index: Int, file: TorrentFile, showName: String?): Candidate? {
        /**
         * Needs a 2–4 character extension at the very end, lowercased so "MKV" matches; a name
         * without one is rejected.
         */
        val ext = EXTENSION.find(file.name)?.groupValues?.get(1)?.lowercase()
        if (ext == null || ext !in VIDEO_EXTENSIONS) return null
        /**
         * If releaseName throws, "Season 1/Show.S01E02.mkv" falls back to "Show.S01E02".
         */
        val base = baseName(file.name)
        /**
         * Whole-word match: "Sample" or "TRAILER" is skipped, "Samples" is not.
         */
        if (SAMPLE.containsMatchIn(base)) return null
        val se = PlaybackIntentParser.seasonEpisode(base) ?: return null
        val fileShow = PlaybackIntentParser.showName(base)
        /**
         * The show check needs both names; a file whose show name does not parse is still
         * accepted.
         */
        if (showName != null && fileShow != null && !TitleMatch.titlesMatch(showName, fileShow)) return null
        return Candidate(index, file, se)
    }

    /** The file's release name, or failing that its last path segment without the extension. */
    private fun baseName(name: String): String =
        runCatching { PlaybackIntentParser.releaseName(name) }
            .getOrElse { EXTENSION.replace(name.substringAfterLast('/'), "") }
}
