package com.galvito.subtitles

import android.util.Log
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Computes the OpenSubtitles hash over a remote URI using HTTP Range requests.
 * Two small Range fetches (head + tail); the combine/chunking itself is done by
 * [MovieHash]. Never throws on I/O errors: returns null when the server does not
 * support Range or the size is unknown.
 */
class HttpMovieHasher(private val client: OkHttpClient) : Hasher {

    private data class RangeBody(val bytes: ByteArray, val total: Long?)

    override fun hash(uri: String): HashResult? = try {
        /**
         * Range ends are inclusive, so bytes 0-65535 asks for exactly CHUNK bytes.
         */
        val first = rangeGet(uri, 0, MovieHash.CHUNK - 1)
        if (first == null) {
            // A server that ignores Range answers 200 with the whole file; only
            // the first/last 64 KiB are needed, so accept only a real 206
            // partial response.
            Log.w(TAG, "server ignored Range for $uri")
            null
        } else {
            // A '*' total fails toLongOrNull, so the size then comes from the HEAD Content-Length
            // instead.
            val total = first.total ?: headSize(uri)
            if (total == null || total <= 0) {
                Log.w(TAG, "no size for $uri")
                null
            } else {
                val chunk = minOf(MovieHash.CHUNK, total)
                val head = if (chunk == MovieHash.CHUNK) {
                    first.bytes
                } else {
                    // A file under 64 KiB fits entirely in the first response; trim it to the real
                    // size.
                    first.bytes.copyOf(chunk.toInt())
                }
                // Example: a total of 200000 requests bytes 134464-199999. A small file's tail
                // starts at 0, so it equals the head.
                val tail = rangeGet(uri, total - chunk, total - 1)?.bytes
                if (tail == null) {
                    null
                } else {
                    HashResult(MovieHash.compute(total, head, tail), total)
                }
            }
        }
    } catch (e: IOException) {
        Log.w(TAG, "hash failed for $uri: ${e.message}")
        null
    }

    private fun rangeGet(url: String, from: Long, to: Long): RangeBody? {
        val request = Request.Builder().url(url).header("Range", "bytes=$from-$to").build()
        client.newCall(request).execute().use { response ->
            if (response.code != 206) return null
            val total = CONTENT_RANGE.find(response.header("Content-Range").orEmpty())
                ?.groupValues?.get(3)?.toLongOrNull()
            val bytes = response.body?.bytes() ?: return null
            return RangeBody(bytes, total)
        }
    }

    private fun headSize(url: String): Long? {
        val request = Request.Builder().url(url).head().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            return response.header("Content-Length")?.toLongOrNull()
        }
    }

    private companion object {
        const val TAG = "FFHash"
        /**
         * Group 3 is the total length, or '*' when the server does not know it.
         */
        val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
    }
}
