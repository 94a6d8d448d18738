package com.galvito.diagnostics

/** One active media session, as another app publishes it. */
data class MediaSessionInfo(
    val packageName: String,
    val title: String?,
    val displayTitle: String?,
    val displaySubtitle: String?,
    val artist: String?,
    val album: String?,
    val playbackStateName: String,
    val playbackSpeed: Float,
    val rawPositionMs: Long,
    /** The position now, extrapolated from the last update at the playback speed. */
    val projectedPositionMs: Long,
    val durationMs: Long,
)

/** The active media sessions; [error] says why they could not be read. */
data class MediaInfo(
    val sessions: List<MediaSessionInfo>,
    val sessionCount: Int,
    val error: String?,
)
