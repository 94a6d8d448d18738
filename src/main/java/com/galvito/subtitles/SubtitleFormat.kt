package com.galvito.subtitles

import kotlin.text.startsWith
import kotlin.text.trimStart

/**
 * The two timed-text formats this app can parse.
 */
enum class SubtitleFormat {
    SRT,
    VTT;

    companion object {
        /**
         * Detects the format from the opening of the text. Everything that is not recognised as
         * WebVTT is treated as SRT.
         */
        fun detect(text: String): SubtitleFormat {
            // A byte-order mark or blank lines may stand before the WEBVTT header.
            val opening = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            return if (opening.startsWith("WEBVTT")) VTT else SRT
        }
    }
}
