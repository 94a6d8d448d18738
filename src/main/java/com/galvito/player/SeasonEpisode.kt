/*
 * Pairs a season and episode number; ResumeKey writes them as season:episode.
 */
package com.galvito.player

data class SeasonEpisode(val season: Int, val episode: Int)
