package com.galvito.subtitles

import android.util.Log
import com.galvito.player.SeasonEpisode
import java.io.File

/**
 * On-disk cache of the subtitle text picked for each title.
 * One file per title under `<cacheDir>/subs/`.
 *
 * Sync (cheap local file I/O), meant for a worker thread. Keyed by a sanitized source:
 * `"<imdb>-<season>-<episode>-<movieHash>"`. The downloaded SRT *text* is cached.
 */
class SubtitleCache(cacheDir: File) {
    /**
     * Key files live in `subs/`, and hash copies live in `subs/by-hash/`.
     */
    private val dir = File(cacheDir, "subs")
    // Plain-text cache by video hash.
    private val byHashDir = File(dir, "by-hash")

    /** The cache file for [key] (whether or not it exists yet). */
    fun file(key: String): File = File(dir, "$key.srt")

    /** Plain-text cache file for a [hash] (whether or not it exists). */
    fun fileByHash(hash: String): File = File(byHashDir, "${safe(hash)}.srt")

    /** Read the cached SRT for [key], or null when not cached / unreadable. */
    fun get(key: String): String? = read(file(key))

    /** Read by hash, or null on a miss. */
    fun getByHash(hash: String): String? = read(fileByHash(hash))

    /** Write [text] to the cache for [key] (creating the dir), and under [hash] when given; returns the key's file. */
    fun put(key: String, text: String, hash: String? = null): File {
        // The file is returned even if the write failed, so callers can't assume it exists.
        val f = file(key)
        try {
            dir.mkdirs()
            f.writeText(text)
            // The hash copy is written only after the key write succeeds. Any exception skips it.
            if (hash != null) {
                byHashDir.mkdirs()
                fileByHash(hash).writeText(text)
            }
        } catch (e: Exception) {
            Log.w(TAG, "cache write failed for $key: ${e.message}")
        }
        return f
    }

    private fun read(f: File): String? = try {
        // Zero-length files count as misses, so an empty write is never served as subtitles.
        if (f.isFile && f.length() > 0) f.readText() else null
    } catch (e: Exception) {
        Log.w(TAG, "cache read failed for ${f.name}: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "FFSubtitleCache"
        private val UNSAFE = Regex("[^A-Za-z0-9._-]")

        /**
         * Movies use season and episode 0. For example, ("tt1", null, null) gives
         * "tt1-0-0-nohash". Characters outside A-Za-z0-9._- become "_", so "a/b" becomes "a_b" and
         * keys stay inside the cache dir.
         */
        fun key(imdbId: String, se: SeasonEpisode?, hash: String?): String =
            "$imdbId-${se?.season ?: 0}-${se?.episode ?: 0}-${hash ?: "nohash"}"
                .replace(UNSAFE, "_")

        private fun safe(hash: String): String = hash.replace(UNSAFE, "_")
    }
}
