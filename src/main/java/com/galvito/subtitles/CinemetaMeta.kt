package com.galvito.subtitles

/**
 * Cinemeta metadata for a title, including its episode list and
 * cross-reference links.
 */
data class CinemetaMeta(
    val id: String,
    val name: String,
    val type: String,
    val genres: List<String>,
    val videos: List<CinemetaVideo>,
    val links: List<CinemetaLink>,
)
