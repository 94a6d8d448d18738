package com.galvito.subtitles

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.URI

/**
 * [Hasher] that picks how to hash a player `uri` by its scheme:
 *   - HTTP(S) goes through the injected [Hasher].
 *   - Local files (`file://` and `content://`) hash natively via [MovieHash].
 * Any other scheme, or any failure, yields null.
 */
class MovieHasher(
    private val http: Hasher,
    private val contentResolver: ContentResolver
) : Hasher {

    override fun hash(uri: String): HashResult? {
        return try {
            when {
                uri.startsWith("http://", true) || uri.startsWith("https://", true) ->
                    http.hash(uri)
                uri.startsWith("file://", true) ->
                    MovieHash.ofFile(File(URI(uri)))
                uri.startsWith("content://", true) -> {
                    val pfd = contentResolver.openFileDescriptor(Uri.parse(uri), "r")
                        ?: return null
                    // The descriptor is closed after the channel that reads it.
                    pfd.use { d ->
                        FileInputStream(d.fileDescriptor).channel.use { ch ->
                            MovieHash.ofChannel(ch, d.statSize)
                        }
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.w("FFHash", "hash failed for $uri: ${e.message}")
            null
        }
    }
}
