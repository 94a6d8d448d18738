/*
 * Turns JSON stats text into TorrentStats or FileIndexStats while tolerating missing or malformed
 * fields. Both entry points parse the text into a JSON object and return null on blank input, a
 * parse failure or a non-object root. They then read fields through the private accessors, which
 * fall back to null, zero or false instead of throwing. The files helper builds the file list for
 * both payloads.
 */
package com.galvito.stremio

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the two stats payloads the server returns.
 */
object TorrentStatsCodec {

    private const val TAG = "FFTorrent"

    /**
     * Top-level summary. Returns null when the payload has none of the
     * `streamName`, `name` or `streamLen` fields.
     */
    fun parse(json: String?): TorrentStats? {
        if (json.isNullOrBlank()) return null
        // The elvis after the try covers text that parses but is not an object, such as a
        // top-level array, which also yields null.
        val root = try {
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: Exception) {
            Log.w(TAG, "stats response not understood: ${e.message}")
            return null
        } ?: return null
        // A key present as JSON null still passes this check, because root[key] returns JsonNull
        // rather than null.
        if (root["streamName"] == null && root["name"] == null && root["streamLen"] == null) return null

        // Each name falls back to the other, and both become empty when neither is present. Counts
        // go Double to Long to Int, so 12.7 becomes 12.
        return TorrentStats(
            name = root.string("name") ?: root.string("streamName") ?: "",
            streamName = root.string("streamName") ?: root.string("name") ?: "",
            streamLen = root.long("streamLen"),
            streamProgress = root.double("streamProgress"),
            downloaded = root.long("downloaded"),
            downloadSpeed = root.long("downloadSpeed"),
            uploadSpeed = root.long("uploadSpeed"),
            peers = root.long("peers").toInt(),
            swarmSize = root.long("swarmSize").toInt(),
            swarmConnections = root.long("swarmConnections").toInt(),
            swarmPaused = root.bool("swarmPaused"),
            files = files(root["files"]),
        )
    }

    /** Parses the per-file stats payload: stream name and file list only. */
    fun parseFileIndex(json: String?): FileIndexStats? {
        if (json.isNullOrBlank()) return null
        val root = try {
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: Exception) {
            Log.w(TAG, "file stats response not understood: ${e.message}")
            return null
        } ?: return null
        // Unlike parse, there is no key check here, so any object gives a result, and streamName
        // stays null when absent.
        return FileIndexStats(
            streamName = root.string("streamName"),
            files = files(root["files"]),
        )
    }

    private fun files(node: JsonElement?): List<TorrentFile> {
        // A missing key, JSON null or non-array node gives an empty list, because jsonArray throws
        // on the wrong type and the catch turns that into null.
        val array = try { node?.jsonArray } catch (_: Exception) { null } ?: return emptyList()
        return array.mapNotNull { element ->
            val file = element as? JsonObject ?: return@mapNotNull null
            val rawPath = file.string("path")
            // The name falls back to the last path segment, so "a/b.mkv" gives "b.mkv". An entry
            // with neither name nor path is dropped, and a missing path takes the name.
            val name = file.string("name") ?: rawPath?.substringAfterLast('/')
                ?: return@mapNotNull null
            TorrentFile(
                path = rawPath ?: name,
                name = name,
                length = file.long("length"),
                offset = file.long("offset"),
            )
        }
    }

    /**
     * jsonPrimitive throws for arrays and objects, and the catch turns those into null.
     */
    private fun JsonObject.string(key: String): String? = try {
        this[key]?.jsonPrimitive?.contentOrNull
    } catch (_: Exception) { null }

    /**
     * Numeric strings such as "42.5" also read, since doubleOrNull parses the primitive's content.
     */
    private fun JsonObject.double(key: String): Double = try {
        this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0
    } catch (_: Exception) { 0.0 }

    /**
     * Fractions truncate toward zero.
     */
    private fun JsonObject.long(key: String): Long = double(key).toLong()

    private fun JsonObject.bool(key: String): Boolean = try {
        this[key]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) { false }
}
