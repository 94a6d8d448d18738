package com.galvito.subtitles

/** A Cinemeta cross-reference link. */
data class CinemetaLink(val name: String, val category: String, val url: String)
