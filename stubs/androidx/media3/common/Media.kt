// Stand-in for androidx.media3's common types (media3 plays on a device's decoders and renderer,
// which Robolectric does not have). Only what the app's player code uses; see ExoPlayer.kt.
package androidx.media3.common

import android.net.Uri
import androidx.media3.common.text.CueGroup

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val SELECTION_FLAG_DEFAULT = 1
}

object MimeTypes {
    const val APPLICATION_SUBRIP = "application/x-subrip"
    const val TEXT_VTT = "text/vtt"
}

class Format(val sampleMimeType: String?, val codecs: String?, val label: String? = null, val language: String? = null)

class MediaItem private constructor(val uri: Uri, val subtitleConfigurations: List<SubtitleConfiguration>) {
    class SubtitleConfiguration private constructor(val uri: Uri, val mimeType: String?, val language: String?, val selectionFlags: Int) {
        class Builder(private val uri: Uri) {
            private var mimeType: String? = null
            private var language: String? = null
            private var selectionFlags = 0
            fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
            fun setLanguage(language: String?) = apply { this.language = language }
            fun setSelectionFlags(flags: Int) = apply { selectionFlags = flags }
            fun build() = SubtitleConfiguration(uri, mimeType, language, selectionFlags)
        }
    }

    class Builder {
        private var uri: Uri = Uri.EMPTY
        private var subtitles = emptyList<SubtitleConfiguration>()
        fun setUri(uri: String) = apply { this.uri = Uri.parse(uri) }
        fun setSubtitleConfigurations(configurations: List<SubtitleConfiguration>) = apply { subtitles = configurations }
        fun build() = MediaItem(uri, subtitles)
    }

    companion object {
        fun fromUri(uri: String) = Builder().setUri(uri).build()
    }
}

open class PlaybackException(message: String, val errorCode: Int) : Exception(message)

class TrackGroup(vararg val formats: Format)

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, val type: Int, val isSelected: Boolean) {
        fun getTrackFormat(index: Int) = mediaTrackGroup.formats[index]
    }
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class TrackSelectionParameters(val overrides: List<TrackSelectionOverride>) {
    inner class Builder {
        private val overrides = this@TrackSelectionParameters.overrides.toMutableList()
        fun setOverrideForType(override: TrackSelectionOverride) = apply { overrides += override }
        fun build() = TrackSelectionParameters(overrides.toList())
    }

    fun buildUpon() = Builder()
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onCues(cueGroup: CueGroup) {}
    }

    val currentPosition: Long
    val duration: Long
    val isPlaying: Boolean
    val currentCues: CueGroup

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
