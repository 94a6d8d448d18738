package com.galvito.player

import androidx.media3.common.Format

/**
 * Plain-English copy for a Media3 [androidx.media3.common.PlaybackException] error code.
 * Family-friendly and codec-aware: on a decoder rejection it names the offending format
 * and the likely fix (a standard H.264 stream instead of HEVC).
 */
object PlaybackErrorText {

    // Cases are Media3 PlaybackException error codes.
    fun describe(errorCode: Int, failingFormat: Format? = null): String {
        return when (errorCode) {
            // Unlisted codes fall through to a generic message that still shows the number.
            2001, 2002 ->
                "Could not reach the stream. Check the network and try again."
            2004 ->
                "The stream server refused the request."
            2005 ->
                "The stream was not found."
            3003, 3004 ->
                "This video format is not supported."
            // Only these codes get codec-aware text; failingFormat is ignored for all others.
            4001, 4003, 4004, 4005 ->
                decoderMessage(failingFormat)
            else -> "Playback failed (code $errorCode)."
        }
    }

    private fun decoderMessage(format: Format?): String {
        val label = hevc10BitLabel(format)
        val subject = if (label != null) "This video's format ($label)" else "This video's format"
        return "$subject isn't supported on this device. In Stremio, choose a stream marked x264 or H.264."
    }

    // Labels HEVC streams whose codec string starts with "hvc1.2" as 10-bit.
    private fun hevc10BitLabel(format: Format?): String? {
        // With a null format or non-HEVC video there is no label, and the message names no format.
        if (format?.sampleMimeType != "video/hevc") return null
        val codecs = format.codecs ?: return null
        // "hvc1.2.4.L153.B0" is labelled 10-bit; "hvc1.1…" and any "hev1…" string get no label.
        return if (codecs.startsWith("hvc1.2")) "HEVC 10-bit" else null
    }
}
