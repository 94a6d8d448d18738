package com.galvito.subtitles

/**
 * One entry of CinemetaMeta.videos; season and episode number locate it within the title.
 */
data class CinemetaVideo(
    val id: String,
    val season: Int,
    val episode: Int,
    val name: String,
    /** Air date; null if unknown. */
    val released: String?,
    val thumbnail: String?,
    val overview: String?,
)
