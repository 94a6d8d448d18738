package com.galvito.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The published "latest release" manifest. Every field here is validated before use and
 * [sha256] must be a lowercase hex SHA-256 digest.
 */
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minSupportedVersionCode: Int = 0,
    val notes: String? = null,
    val publishedAt: String? = null,
) {
    companion object {
        private val SHA256 = Regex("[0-9a-f]{64}")

        /**
         * Parse and validate a manifest body. Lenient JSON (unknown keys ignored) but strict
         * fields: every required field must be present and well-formed or the WHOLE manifest
         * is rejected. [allowInsecureApkUrl] also accepts http:// APK URLs.
         */
        fun parse(json: String, allowInsecureApkUrl: Boolean = false): LatestRelease? = try {
            // A top-level array or primitive leaves obj null, and the manifest is rejected below.
            val obj = Json.parseToJsonElement(json) as? JsonObject
            val versionCode = obj?.int("versionCode")
            val versionName = obj?.string("versionName")
            val apkUrl = obj?.string("apkUrl")
            // Normalised before matching, so an uppercase or padded digest still passes and is
            // stored lowercase.
            val sha256 = obj?.string("sha256")?.trim()?.lowercase()

            if (obj == null || versionCode == null || versionName.isNullOrBlank() || apkUrl == null ||
                !(apkUrl.startsWith("https://") || (allowInsecureApkUrl && apkUrl.startsWith("http://"))) ||
                sha256 == null || !SHA256.matches(sha256)
            ) {
                null
            } else {
                LatestRelease(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    sha256 = sha256,
                    minSupportedVersionCode = obj.int("minSupportedVersionCode") ?: 0,
                    notes = obj.string("notes"),
                    publishedAt = obj.string("publishedAt"),
                )
            }
        } catch (e: Exception) {
            // Malformed JSON throws. It is mapped to null, so callers see a single failure result.
            null
        }

        /**
         * Only JSON strings are read. A number, boolean or JSON null under the key gives null, so
         * "versionName": 12 rejects the manifest.
         */
        private fun JsonObject.string(key: String): String? =
            (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /** A string is not an int: `"600"` never silently becomes a version code. */
        private fun JsonObject.int(key: String): Int? =
            (get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
    }
}
