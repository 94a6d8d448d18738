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
        /** Builds the configuration of the subtitle file at [uri]. */
        class Builder(private val uri: Uri) {
            private var mimeType: String? = null
            private var language: String? = null
            private var selectionFlags = 0

            /** The file's format. */
            fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }

            /** The subtitles' language. */
            fun setLanguage(language: String?) = apply { this.language = language }

            /** Flags such as [C.SELECTION_FLAG_DEFAULT]. */
            fun setSelectionFlags(flags: Int) = apply { selectionFlags = flags }

            /** The configuration as set. */
            fun build() = SubtitleConfiguration(uri, mimeType, language, selectionFlags)
        }
    }

    /** Builds an item from a stream address and its subtitle files. */
    class Builder {
        private var uri: Uri = Uri.EMPTY
        private var subtitles = emptyList<SubtitleConfiguration>()

        /** The stream's address. */
        fun setUri(uri: String) = apply { this.uri = Uri.parse(uri) }

        /** The subtitle files added to the stream. */
        fun setSubtitleConfigurations(configurations: List<SubtitleConfiguration>) =
            apply { subtitles = configurations }

        /** The item as set. */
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
    /** One track group of a [C] track type. */
    class Group(val mediaTrackGroup: TrackGroup, val type: Int, val isSelected: Boolean) {
        /** The format of track [index]. */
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

        /** Adds [override] for its track type. */
        fun setOverrideForType(override: TrackSelectionOverride) =
            apply { overrides += override }

        /** The parameters as changed. */
        fun build() = TrackSelectionParameters(overrides.toList())
    }

    /** Starts a changed copy. */
    fun buildUpon() = Builder()
}

/** A player's state and events. */
interface Player {
    /** Hears of the player's events; each has an empty default. */
    interface Listener {
        /** The state is now [playbackState], one of the STATE_ constants. */
        fun onPlaybackStateChanged(playbackState: Int) {}

        /** Playback started or stopped. */
        fun onIsPlayingChanged(isPlaying: Boolean) {}

        /** Playback failed. */
        fun onPlayerError(error: PlaybackException) {}

        /** The subtitle lines on screen changed. */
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
