package com.galvito.player

import com.galvito.stremio.StremioDeepLink
import com.galvito.subtitles.ContentType

/**
 * Decides what leaving playback hands back: where to go next, which position to report,
 * and which result code and end reason to return.
 */
object HandBack {

    /** Where leaving playback sends the user: a Stremio detail deep link, or Stremio's last screen. */
    sealed class Target {
        data class DeepLink(val uri: String) : Target()
        object StremioLastScreen : Target()
    }

    /**
     * Why playback is leaving the screen. Only an [AUTOMATIC] exit may report a completion;
     * an [EXPLICIT] one never does.
     */
    enum class Exit { EXPLICIT, AUTOMATIC }

    /**
     * After an episode switch with a known series id, a deep link to that episode's detail page;
     * otherwise Stremio's last screen.
     */
    fun target(
        switchedEpisode: Boolean,
        request: PlaybackRequest?,
        imdbId: String?,
    ): Target =
        if (!switchedEpisode) {
            // Without an episode switch the user returns wherever Stremio last was.
            Target.StremioLastScreen
        } else {
            val episode = request?.seasonEpisode
            // Both the season/episode and a non-blank id are needed to build the meta path; either
            // missing falls back to Stremio's last screen.
            if (episode == null || imdbId.isNullOrBlank()) {
                Target.StremioLastScreen
            } else {
                // For an id X at season 2, episode 5, the video id is "X:2:5".
                Target.DeepLink(
                    StremioDeepLink.detail(
                        type = ContentType.SERIES.path,
                        id = imdbId,
                        videoId = "$imdbId:${episode.season}:${episode.episode}",
                    ),
                )
            }
        }

    /** Keeps the first hand-off position; later episode switches do not overwrite it. */
    fun rememberHandOffPosition(existing: Long?, positionNowMs: Long): Long = existing ?: positionNowMs

    /**
     * The position to report back, only when the request asks for a result. After an episode
     * switch the live position belongs to another episode, so the hand-off snapshot is used.
     */
    fun resultPosition(
        request: PlaybackRequest?,
        handOffPositionMs: Long?,
        currentPositionMs: Long?,
        switchedEpisode: Boolean,
    ): Long? =
        if (request?.returnResult != true) {
            // A null request also lands here, so nothing is reported.
            null
        } else {
            // Without a switch, the live position wins, then the request's start position.
            when {
                // Stays null if no hand-off position was remembered; it never falls back to the
                // live position.
                switchedEpisode -> handOffPositionMs
                else -> currentPositionMs ?: request.startPositionMs
            }
        }

    /**
     * The result an [Exit] is worth — an explicit leave is never "completed".
     * Only [Exit.AUTOMATIC] ever inspects [playbackCompleted].
     */
    fun outcome(
        exit: Exit,
        playbackCompleted: Boolean,
        autoPlayNext: Boolean,
        okCode: Int,
        canceledCode: Int,
    ): Outcome =
        if (exit == Exit.AUTOMATIC && playbackCompleted && autoPlayNext) {
            // The stream played to its end on its own.
            Outcome(okCode, "playback_completed")
        } else {
            // The user left the stream.
            Outcome(canceledCode, "user")
        }

    /**
     * endBy is "playback_completed" or "user".
     */
    data class Outcome(val resultCode: Int, val endBy: String)
}
