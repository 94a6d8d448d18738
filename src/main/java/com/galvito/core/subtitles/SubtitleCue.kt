package com.galvito.core.subtitles

/**
 * One timed subtitle line, with the playback window it should be displayed for. [text] is
 * plain, tag-free caption text, possibly multi-line (newline-joined).
 */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
