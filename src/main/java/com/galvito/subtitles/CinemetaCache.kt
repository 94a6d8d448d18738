package com.galvito.subtitles

import android.util.Log
import java.io.File

/**
 * On-disk cache of Cinemeta search hits, one small file per type and title under
 * `<cacheDir>/cinemeta/`, so a later lookup of the same title needs no network.
 */
class CinemetaCache(cacheDir: File) {
    private val dir = File(cacheDir, "cinemeta")

    /** The cached hit for [name], or null when there is none or it can't be read. */
    fun get(type: ContentType, name: String): CinemetaHit? = try {
        val file = file(type, name)
        if (file.isFile) file.readLines().let { CinemetaHit(it[0], it[1]) } else null
    } catch (e: Exception) {
        Log.w(TAG, "cinemeta cache read failed for $name: ${e.message}")
        null
    }

    /** Caches [hit] for [name]; a failed write only loses the cache entry. */
    fun put(type: ContentType, name: String, hit: CinemetaHit) {
        try {
            dir.mkdirs()
            file(type, name).writeText("${hit.imdbId}\n${hit.name}")
        } catch (e: Exception) {
            Log.w(TAG, "cinemeta cache write failed for $name: ${e.message}")
        }
    }

    /** The file of a title: lower case, with anything unsafe in a file name as "_". */
    private fun file(type: ContentType, name: String) =
        File(dir, "${type.path}-${name.lowercase().replace(UNSAFE, "_")}.txt")

    private companion object {
        const val TAG = "FFCinemeta"
        val UNSAFE = Regex("[^a-z0-9._-]")
    }
}
