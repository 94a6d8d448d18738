package com.galvito.stremio

import java.net.URLDecoder

/** A local streaming-server URL split into base URL, info hash and file segment. */
data class StreamUrl(
    val baseUrl: String,
    val infoHash: String,
    val fileSegment: String,
) {
    /** null when the file segment is not a numeric index. */
    val fileIndex: Int? get() = fileSegment.toIntOrNull()

    companion object {
        private val LOCAL = Regex(
            """^(https?)://(127\.0\.0\.1|localhost|\[::1])(:\d{1,5})?(/.*)?$""",
            RegexOption.IGNORE_CASE,
        )
        private val INFO_HASH = Regex("""^[0-9a-fA-F]{40}$""")

        /** null for anything that is not a Stremio local stream URL. */
        fun parse(uri: String?): StreamUrl? {
            if (uri.isNullOrBlank()) return null
            // Query and fragment are cut off first, so `?t=1` or `#x` never reach the path
            // segments.
            val match = LOCAL.find(uri.substringBefore('?').substringBefore('#')) ?: return null
            val (scheme, host, port) = match.destructured
            // Empty pieces from doubled or trailing slashes are dropped: `/h//0/` gives [h, 0].
            val segments = match.groupValues[4].split('/').filter { it.isNotEmpty() }
            // Needs a hash and a file segment; segments after the second are ignored.
            if (segments.size < 2) return null
            // Lowercased before the check so the stored hash has one canonical form.
            val infoHash = segments[0].lowercase()
            if (!INFO_HASH.matches(infoHash)) return null
            return StreamUrl(
                baseUrl = "${scheme.lowercase()}://${host.lowercase()}$port",
                infoHash = infoHash,
                fileSegment = decode(segments[1]),
            )
        }

        private fun decode(segment: String): String = try {
            // A literal '+' stays '+' instead of becoming a space.
            URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            // Malformed escapes such as `%zz` fall back to the raw segment.
            segment
        }
    }
}
