package com.galvito.stremio

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Client for the Stremio streaming-server stats API. */
class StremioServerClient(
    private val client: OkHttpClient = defaultClient(),
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    /** Stats for the whole torrent, keyed by hash. */
    fun stats(infoHash: String): TorrentStats? = get("$baseUrl/$infoHash/stats.json")

    /** Stats keyed by hash and file index. */
    fun stats(infoHash: String, fileIdx: Int): TorrentStats? =
        get("$baseUrl/$infoHash/$fileIdx/stats.json")

    /** The per-file stats parsed into the stream name and file list. */
    fun fileIndexStats(infoHash: String, fileIdx: Int): FileIndexStats? =
        TorrentStatsCodec.parseFileIndex(body("$baseUrl/$infoHash/$fileIdx/stats.json"))

    private fun get(url: String): TorrentStats? = TorrentStatsCodec.parse(body(url))

    /**
     * Errors, timeouts and non-2xx replies all give null instead of throwing, and the codec
     * receives that null.
     */
    private fun body(url: String): String? = try {
        // `use` closes the response on every path, which frees the connection.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else {
                Log.w(TAG, "stats ${response.code} for $url")
                null
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "stats failed for $url: ${e.message}")
        null
    }

    companion object {
        const val DEFAULT_BASE_URL = "http://127.0.0.1:11470"
        private const val TAG = "FFTorrent"

        /**
         * The server is on loopback, so a slow reply counts as unavailable; callTimeout caps the
         * whole call at 2 s.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(2, TimeUnit.SECONDS)
            .build()
    }
}
