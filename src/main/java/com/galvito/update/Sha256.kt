package com.galvito.update

import java.io.InputStream
import java.security.MessageDigest

/** Streaming SHA-256 so a large file is hashed without holding it in memory. */
object Sha256 {

    const val BUFFER = 64 * 1024

    fun of(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun of(stream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER)
        while (true) {
            val read = stream.read(buffer)
            // read returns -1 at end of stream. The stream is not closed here.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
        return hex(digest.digest())
    }

    /**
     * Equality on two hex digests, case- and whitespace-insensitive. An empty expected
     * value never matches.
     */
    fun matches(expected: String, actual: String): Boolean {
        val want = expected.trim().lowercase()
        val got = actual.trim().lowercase()
        // An empty expected value is refused, so two empty strings never count as a match.
        return want.isNotEmpty() && want == got
    }

    /**
     * Two lowercase digits per byte: 32 digest bytes give 64 chars, the form LatestRelease
     * requires.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
