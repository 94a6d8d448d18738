package com.galvito.subtitles

/**
 * One subtitle file offered by a Stremio subtitles add-on.
 */
data class SubtitleEntry(val id: String, val url: String, val lang: String)
