package com.galvito.subtitles

/** Result of a Cinemeta search — the matched IMDb id and canonical title. */
data class CinemetaHit(val imdbId: String, val name: String)
