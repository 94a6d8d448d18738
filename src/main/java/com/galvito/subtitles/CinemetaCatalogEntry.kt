package com.galvito.subtitles

/** One title of a Cinemeta catalog. */
data class CinemetaCatalogEntry(
    val id: String,
    val name: String,
    val poster: String?,
    val type: String,
)
