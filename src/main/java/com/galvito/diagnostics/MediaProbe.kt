package com.galvito.diagnostics

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock

/** Reads the active media sessions through this app's notification listener. */
class MediaProbe(private val context: Context) {

    /** The sessions now, or why they can't be read. */
    fun read(): MediaInfo = try {
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val listener = ComponentName(context, MediaListenerService::class.java)
        val controllers = manager.getActiveSessions(listener)
        MediaInfo(controllers.map(::describe), controllers.size, null)
    } catch (e: SecurityException) {
        // Without notification access the sessions of other apps are not visible.
        MediaInfo(
            emptyList(),
            0,
            "No access to media sessions: allow notification access for GalviTo (${e.message})",
        )
    }

    /** One session's metadata and playback state, with its position projected to now. */
    private fun describe(controller: MediaController): MediaSessionInfo {
        val metadata = controller.metadata
        val state = controller.playbackState
        val position = state?.position ?: 0L
        val speed = state?.playbackSpeed ?: 0f
        // A playing session's position has moved on since its last update, at its speed.
        val projected = if (state?.state == PlaybackState.STATE_PLAYING) {
            val sinceUpdate = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
            position + (sinceUpdate * speed).toLong()
        } else {
            position
        }
        return MediaSessionInfo(
            packageName = controller.packageName,
            title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE),
            displayTitle = metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            displaySubtitle = metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
            artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST),
            album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM),
            playbackStateName = stateName(state?.state),
            playbackSpeed = speed,
            rawPositionMs = position,
            projectedPositionMs = projected,
            durationMs = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
        )
    }

    /** A playback state's name; an unknown one by its number. */
    private fun stateName(state: Int?): String = when (state) {
        PlaybackState.STATE_PLAYING -> "PLAYING"
        PlaybackState.STATE_PAUSED -> "PAUSED"
        PlaybackState.STATE_STOPPED -> "STOPPED"
        PlaybackState.STATE_BUFFERING -> "BUFFERING"
        PlaybackState.STATE_ERROR -> "ERROR"
        null, PlaybackState.STATE_NONE -> "NONE"
        else -> "STATE $state"
    }
}
