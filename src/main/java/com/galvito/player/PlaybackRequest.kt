package com.galvito.player

/** Everything needed to play one title. */
data class PlaybackRequest(
    val uri: String,
    val title: String,
    val showName: String?,
    val seasonEpisode: SeasonEpisode?,
    val looksLikeEpisode: Boolean = false,
    val startPositionMs: Long,
    val returnResult: Boolean,
)
