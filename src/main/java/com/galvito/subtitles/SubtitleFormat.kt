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
        fun detect(text: String): SubtitleFormat =
            if (text.trimStart(*charArrayOf('\uFEFF', ' ', '\t', '\r', '\n')).startsWith("WEBVTT")) VTT else SRT
    }
}
