package com.galvito.subtitles

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves subtitles through a Stremio subtitle add-on (OpenSubtitles v3) — the
 * Stremio protocol (`/subtitles/{type}/{id}.json`, filtered by `videoHash`/
 * `videoSize`).
 *
 * Synchronous: OkHttp's blocking `execute()` is used directly, so call it off
 * the main thread. A lookup returns `emptyList`/`null` on network or upstream
 * failure rather than throwing.
 */
class StremioSubtitlesClient(
    private val client: OkHttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL
) {

    /** Subtitles for `id`, matched on file hash/size when known. */
    fun list(type: ContentType, id: String, hash: String?, size: Long?): List<SubtitleEntry> {
        // The filter is added only when both hash and size are known. With either one missing, the
        // request lists every subtitle for the id.
        val extra = if (hash != null && size != null) "/videoHash=$hash&videoSize=$size" else ""
        // Example: hash "abc", size 1234, id "tt1" gives "<base>/subtitles/<type
        // path>/tt1/videoHash=abc&videoSize=1234.json".
        val url = "$baseUrl/subtitles/${type.path}/$id$extra.json"
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "add-on ${resp.code} for $url")
                    // `return@use` leaves only the lambda, so the response is still closed.
                    return@use emptyList()
                }
                val body = resp.body?.string() ?: return@use emptyList()
                parseEntries(body)
            }
        } catch (e: IOException) {
            Log.w(TAG, "add-on failed for $url: ${e.message}")
            emptyList()
        }
    }

    /** Download a .srt (transparently un-gzipping when the host serves it so). */
    fun download(url: String): String? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "download ${resp.code} for $url")
                return@use null
            }
            val bytes = resp.body?.bytes() ?: return@use null
            decode(bytes)
        }
    } catch (e: IOException) {
        Log.w(TAG, "download failed for $url: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "FFSubsAddon"
        const val DEFAULT_BASE_URL = "https://opensubtitles-v3.strem.io"

        /** The first English candidate, or null when there are no entries. */
        fun pickEnglish(entries: List<SubtitleEntry>): SubtitleEntry? =
            englishCandidates(entries).firstOrNull()

        /**
         * English candidates in the add-on's own order.
         * Falls back to the top entry overall when no language is tagged English.
         */
        fun englishCandidates(entries: List<SubtitleEntry>): List<SubtitleEntry> {
            // Matches the three-letter "eng" and two-letter "en" tags exactly, and
            // case-sensitively.
            val english = entries.filter { it.lang == "eng" || it.lang == "en" }
            // With no English tag, only the first entry is returned. An empty input gives an empty
            // list.
            return english.ifEmpty { entries.take(1) }
        }

        /** Parse an add-on listing response; empty list on any malformed payload. */
        internal fun parseEntries(json: String): List<SubtitleEntry> = try {
            // A missing "subtitles" key gives an empty list. A non-object root or element throws
            // and is caught below.
            val subs = Json.parseToJsonElement(json).jsonObject["subtitles"]?.jsonArray ?: emptyList()
            subs.mapNotNull { el ->
                val o = el.jsonObject
                // Entries without a url are dropped. The id falls back to the url, and lang falls
                // back to "".
                val url = o["url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                SubtitleEntry(
                    id = o["id"]?.jsonPrimitive?.contentOrNull ?: url,
                    url = url,
                    lang = o["lang"]?.jsonPrimitive?.contentOrNull ?: ""
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "add-on response not understood: ${e.message}")
            emptyList()
        }

        /** Un-gzip the body when it's gzipped, then decode as text (strip any BOM). */
        internal fun decode(bytes: ByteArray): String {
            // 0x1f 0x8b is the gzip magic header. The size check needs at least three bytes before
            // inflating.
            val raw = if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            } else bytes
            // The UTF-8 BOM is stripped so it isn't glued to the first cue's text.
            return raw.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        }
    }
}
