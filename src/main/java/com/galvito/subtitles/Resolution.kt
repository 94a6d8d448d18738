/*
 * Models a subtitle lookup's outcome: parsed cues with source file, format and language, or a
 * failure reason.
 */
package com.galvito.subtitles

import com.galvito.core.subtitles.SubtitleCue
import java.io.File

sealed class Resolution {
    data class Found(
        val cues: List<SubtitleCue>,
        val file: File,
        val format: SubtitleFormat,
        val lang: String
    ) : Resolution()
    data class NotFound(val reason: String) : Resolution()
}
