// Stand-in for androidx.media3's common types (media3 plays on a device's decoders and renderer,
// which Robolectric does not have). Only what the app's player code uses; see ExoPlayer.kt.
package androidx.media3.common

import android.net.Uri
import androidx.media3.common.text.CueGroup

/** media3's constants. */
object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val SELECTION_FLAG_DEFAULT = 1
}

/** The subtitle MIME types the app sideloads. */
object MimeTypes {
    const val APPLICATION_SUBRIP = "application/x-subrip"
    const val TEXT_VTT = "text/vtt"
}

/** A track's format. */
class Format(
    val sampleMimeType: String?,
    val codecs: String?,
    val label: String? = null,
    val language: String? = null,
)

/** What to play: a stream and the subtitle files added to it. */
class MediaItem private constructor(
    val uri: Uri,
    val subtitleConfigurations: List<SubtitleConfiguration>,
) {
    /** A subtitle file added to the stream. */
    class SubtitleConfiguration private constructor(
        val uri: Uri,
        val mimeType: String?,
        val language: String?,
        val selectionFlags: Int,
    ) {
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
        fun setSubtitleConfigurations(configurations: List<SubtitleConfiguration>) =
            apply { subtitles = configurations }
        fun build() = MediaItem(uri, subtitles)
    }

    companion object {
        /** The stream at [uri], with no subtitles. */
        fun fromUri(uri: String) = Builder().setUri(uri).build()
    }
}

/** A playback failure, with media3's error code. */
open class PlaybackException(message: String, val errorCode: Int) : Exception(message)

/** Tracks of one kind that a player chooses between. */
class TrackGroup(vararg val formats: Format)

/** The item's track groups, by type, and whether each is selected. */
class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, val type: Int, val isSelected: Boolean) {
        fun getTrackFormat(index: Int) = mediaTrackGroup.formats[index]
    }
}

/** Picks one track of a group, in place of the player's own choice for that type. */
class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

/** The player's track choices; here only overrides. */
class TrackSelectionParameters(val overrides: List<TrackSelectionOverride>) {
    /** A copy to change. */
    inner class Builder {
        private val overrides = this@TrackSelectionParameters.overrides.toMutableList()
        fun setOverrideForType(override: TrackSelectionOverride) =
            apply { overrides += override }

        fun build() = TrackSelectionParameters(overrides.toList())
    }

    /** Starts a changed copy. */
    fun buildUpon() = Builder()
}

/** A player's state and events. */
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
