/*
 * Builds Cinemeta URLs for a title search, a single title's meta and a genre catalog, then fetches
 * each through fetchBody and attempt and parses the JSON into CinemetaHit, CinemetaMeta or catalog
 * entries. A network IOException gets one retry, while a non-2xx status or unreadable JSON is
 * logged and becomes null or an empty list. Both the OkHttp call (execute) and the retry pause
 * (Thread.sleep) block the calling thread.
 */
package com.galvito.subtitles

import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client for Stremio's public Cinemeta metadata addon, used for the title->IMDb search,
 * the season/episode meta and genre catalogs.
 *
 * The base URL is injectable and defaults to https://v3-cinemeta.strem.io.
 */
class CinemetaClient(
    private val client: OkHttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
) {
    companion object {
        private const val TAG = "FFCinemeta"
        const val DEFAULT_BASE_URL = "https://v3-cinemeta.strem.io"
        const val DEFAULT_RETRY_DELAY_MS = 500L
    }

    /** Title + type -> top-result IMDb id, or null if Cinemeta finds nothing / fails. */
    fun search(title: String, type: ContentType): CinemetaHit? {
        val encoded = urlEncode(title)
        // For the title "Star Wars" the request goes to
        // $baseUrl/catalog/<type.path>/top/search=Star%20Wars.json.
        val url = "$baseUrl/catalog/${type.path}/top/search=$encoded.json"
        val body = fetchBody(url) ?: return null
        return firstHit(body)
    }

    /** IMDb id -> full meta (videos + links), or null on failure. */
    fun meta(type: ContentType, imdbId: String): CinemetaMeta? {
        val url = "$baseUrl/meta/${type.path}/$imdbId.json"
        val body = fetchBody(url) ?: return null
        return parseMeta(body)
    }

    /**
     * Cinemeta catalog endpoint — the top list filtered by [genre]; empty on failure.
     */
    fun catalog(type: ContentType, genre: String): List<CinemetaCatalogEntry> {
        val url = "$baseUrl/catalog/${type.path}/top/genre=${urlEncode(genre)}.json"
        // A null body and a body parseCatalog cannot read both end up as an empty list, so callers
        // cannot tell a failure from a genre with no titles.
        return fetchBody(url)?.let { parseCatalog(it) } ?: emptyList()
    }

    // Percent-encode the whole value, using `%20` rather than `+` for spaces.
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // A thrown IOException gets one retry after a short delay; any other outcome returns at once.
    private fun fetchBody(url: String): String? = try {
        // Only IOException is caught here, so any other exception thrown by attempt reaches the
        // caller.
        attempt(url)
    } catch (e: IOException) {
        Log.w(TAG, "cinemeta failed for $url (attempt 1 of 2): ${e.message}; retrying in ${retryDelayMs}ms")
        // With a retryDelayMs of zero or below, the second attempt starts at once.
        if (retryDelayMs > 0) Thread.sleep(retryDelayMs)
        try {
            attempt(url)
        } catch (e2: IOException) {
            Log.w(TAG, "cinemeta failed for $url (attempt 2 of 2): ${e2.message}; giving up")
            null
        }
    }

    private fun attempt(url: String): String? {
        // A non-2xx response is a definitive "no usable result" answer, not a transient error,
        // so return null without retrying; only a thrown IOException earns the retry above.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "cinemeta ${resp.code} for $url")
                return null
            }
            // use closes the response even on the early null return above, and a missing body also
            // yields null.
            return resp.body?.string()
        }
    }

    internal fun firstHit(body: String): CinemetaHit? = try {
        val root = Json.parseToJsonElement(body).jsonObject
        // Only the first element of metas is read, so a missing or empty array leaves id null and
        // the result null.
        val first = root["metas"]?.jsonArray?.firstOrNull()?.jsonObject
        // imdb_id takes precedence, and the generic id is the fallback when imdb_id is absent or
        // JSON null.
        val id = first?.get("imdb_id")?.jsonPrimitive?.contentOrNull
            ?: first?.get("id")?.jsonPrimitive?.contentOrNull
        val name = first?.get("name")?.jsonPrimitive?.contentOrNull
        // An id such as "tt0076759" passes, but an id without the tt prefix is rejected even if
        // Cinemeta ranked it first; a missing name becomes an empty string.
        if (id != null && id.startsWith("tt")) CinemetaHit(id, name ?: "") else null
    } catch (e: Exception) {
        // This also catches a root that is not a JSON object, because jsonObject throws on other
        // element types.
        Log.w(TAG, "cinemeta response not understood: ${e.message}"); null
    }

    internal fun parseMeta(body: String): CinemetaMeta? = try {
        val root = Json.parseToJsonElement(body).jsonObject
        val m = root["meta"]?.jsonObject
        val id = m?.get("id")?.jsonPrimitive?.contentOrNull
        val name = m?.get("name")?.jsonPrimitive?.contentOrNull
        // Only id and name are required, and type, genres, videos and links fall back to empty
        // values.
        if (m == null || id == null || name == null) null else CinemetaMeta(
            id = id,
            name = name,
            type = m["type"]?.jsonPrimitive?.contentOrNull ?: "",
            genres = m["genres"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            videos = m["videos"]?.jsonArray?.mapNotNull { parseVideo(it.jsonObject) } ?: emptyList(),
            links = m["links"]?.jsonArray?.mapNotNull { parseLink(it.jsonObject) } ?: emptyList(),
        )
    } catch (e: Exception) {
        Log.w(TAG, "cinemeta meta response not understood: ${e.message}"); null
    }

    private fun parseVideo(v: kotlinx.serialization.json.JsonObject): CinemetaVideo? {
        val vid = v["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val season = v["season"]?.jsonPrimitive?.intOrNull ?: return null
        // When episode is absent or not an integer, number is used instead; e.g. {season: 1,
        // number: 3} becomes episode 3.
        val episode = v["episode"]?.jsonPrimitive?.intOrNull ?: v["number"]?.jsonPrimitive?.intOrNull ?: return null
        return CinemetaVideo(
            id = vid,
            season = season,
            episode = episode,
            name = v["name"]?.jsonPrimitive?.contentOrNull ?: "",
            released = v["released"]?.jsonPrimitive?.contentOrNull,
            thumbnail = v["thumbnail"]?.jsonPrimitive?.contentOrNull,
            overview = v["overview"]?.jsonPrimitive?.contentOrNull,
        )
    }

    private fun parseLink(l: kotlinx.serialization.json.JsonObject): CinemetaLink? {
        // A link is kept only when name, category and url are all present as non-null primitives.
        val name = l["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val category = l["category"]?.jsonPrimitive?.contentOrNull ?: return null
        val url = l["url"]?.jsonPrimitive?.contentOrNull ?: return null
        return CinemetaLink(name, category, url)
    }

    internal fun parseCatalog(body: String): List<CinemetaCatalogEntry> = try {
        // A response without a metas array produces an empty list rather than null.
        Json.parseToJsonElement(body).jsonObject["metas"]?.jsonArray
            ?.mapNotNull { el ->
                val obj = el.jsonObject
                // Entries missing id or name are skipped; poster may stay null and type defaults
                // to an empty string.
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                CinemetaCatalogEntry(id, name, obj["poster"]?.jsonPrimitive?.contentOrNull, obj["type"]?.jsonPrimitive?.contentOrNull ?: "")
            } ?: emptyList()
    } catch (e: Exception) {
        Log.w(TAG, "cinemeta catalog response not understood: ${e.message}"); emptyList()
    }
}
