// Stand-in for media3's ExoPlayer (a device's decoders and renderer, which Robolectric lacks). A
// clock-driven player: prepare() reaches READY on the main looper, the position advances with the
// main looper's clock while playing, it ENDs at the duration, and it keeps a volume. It decodes
// nothing: there are no tracks, and a sideloaded subtitle file only supplies the current cue
// text.
// Stand-in settings (system properties): stub.media3.durationMs gives the duration (unknown when
// unset); stub.media3.errorCode makes every prepare() fail with that PlaybackException code.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.io.File

/** A playback failure, with the format of the track whose renderer failed, if any. */
class ExoPlaybackException(
    message: String,
    errorCode: Int,
    val rendererFormat: Format?,
) : PlaybackException(message, errorCode)

/** The renderers' settings; only the decoder choice is kept. */
class DefaultRenderersFactory(val context: Context) {
    var mediaCodecSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT
        private set

    /** Sets which decoders the renderers prefer. */
    fun setMediaCodecSelector(selector: MediaCodecSelector) =
        apply { mediaCodecSelector = selector }
}

/** The player; see the top of this file for what it does and doesn't do. */
class ExoPlayer private constructor(val renderersFactory: DefaultRenderersFactory) : Player {
    /** Builds a player with the given renderers. */
    class Builder(
        private val context: Context,
        private val renderersFactory: DefaultRenderersFactory = DefaultRenderersFactory(context),
    ) {
        /** A new, idle player. */
        fun build() = ExoPlayer(renderersFactory)
    }

    /** One subtitle line and when it shows. */
    private class TimedCue(val startMs: Long, val endMs: Long, val text: String)

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    // The position is basePositionMs plus the clock time since playingSinceMs, while playing.
    private var basePositionMs = 0L
    private var playingSinceMs: Long? = null
    private var cues = emptyList<TimedCue>()

    /** Stops at the duration and ends, as a real stream runs out. */
    private val reachEnd = Runnable {
        basePositionMs = duration
        playingSinceMs = null
        setState(Player.STATE_ENDED)
        listeners.toList().forEach { it.onIsPlayingChanged(false) }
    }

    var volume = 1f
        private set
    var playbackState = Player.STATE_IDLE
        private set
    val currentTracks = Tracks(emptyList())
    var trackSelectionParameters = TrackSelectionParameters(emptyList())

    override val duration: Long
        get() = System.getProperty("stub.media3.durationMs")?.toLongOrNull() ?: C.TIME_UNSET
    override val isPlaying: Boolean get() = playingSinceMs != null
    override val currentPosition: Long
        get() = (basePositionMs + (playingSinceMs?.let { SystemClock.uptimeMillis() - it } ?: 0L))
            .let { if (duration > 0) it.coerceAtMost(duration) else it }
    override val currentCues: CueGroup
        get() = currentPosition.let { at ->
            CueGroup(cues.filter { at >= it.startMs && at < it.endMs }.map { Cue(it.text) })
        }

    var playWhenReady = false
        set(value) {
            field = value
            updatePlaying()
        }

    /** Adds a listener of the player's events. */
    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    /** Sets the volume, 0 to 1. */
    fun setVolume(volume: Float) {
        this.volume = volume
    }

    /** Loads [item] at [startPositionMs], idle until prepared; its subtitle file gives cues. */
    fun setMediaItem(item: MediaItem, startPositionMs: Long) {
        handler.removeCallbacksAndMessages(null)
        basePositionMs = startPositionMs
        playingSinceMs = null
        cues = item.subtitleConfigurations.firstOrNull()?.uri?.path
            ?.let { readCues(File(it)) }
            .orEmpty()
        setState(Player.STATE_IDLE)
    }

    /** Buffers, then on the main looper is READY, or fails with stub.media3.errorCode. */
    fun prepare() {
        setState(Player.STATE_BUFFERING)
        handler.post {
            val error = System.getProperty("stub.media3.errorCode")?.toIntOrNull()
            if (error != null) {
                setState(Player.STATE_IDLE)
                val exception = ExoPlaybackException("stand-in playback error $error", error, null)
                listeners.toList().forEach { it.onPlayerError(exception) }
            } else {
                setState(Player.STATE_READY)
                updatePlaying()
            }
        }
    }

    /** Moves to [positionMs]; a seek back from the end makes the player ready again. */
    fun seekTo(positionMs: Long) {
        basePositionMs = positionMs
        if (isPlaying) playingSinceMs = SystemClock.uptimeMillis()
        if (playbackState == Player.STATE_ENDED && positionMs < duration) {
            setState(Player.STATE_READY)
        }
        updatePlaying()
        scheduleEnd()
    }

    /** Stops for good: no more events. */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        playingSinceMs = null
    }

    /** Changes the playback state and tells the listeners, once per change. */
    private fun setState(state: Int) {
        if (state == playbackState) return
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }

    /** Plays while asked to and ready, keeping the position when it pauses. */
    private fun updatePlaying() {
        val play = playWhenReady && playbackState == Player.STATE_READY
        if (play == isPlaying) return
        if (play) {
            playingSinceMs = SystemClock.uptimeMillis()
        } else {
            basePositionMs = currentPosition
            playingSinceMs = null
        }
        scheduleEnd()
        listeners.toList().forEach { it.onIsPlayingChanged(play) }
    }

    /** Schedules the end for when the position reaches a known duration while playing. */
    private fun scheduleEnd() {
        handler.removeCallbacks(reachEnd)
        if (isPlaying && duration > 0) {
            handler.postDelayed(reachEnd, (duration - currentPosition).coerceAtLeast(0))
        }
    }

    /** The timed lines of an SRT or WebVTT file, as a subtitle renderer would show them. */
    // A file it can't read gives no cues, as a renderer shows nothing for it.
    private fun readCues(file: File): List<TimedCue> = runCatching {
        file.readText()
            .replace("\r", "")
            .split(Regex("\n\\s*\n"))
            .mapNotNull { block ->
                val lines = block.trim().lines()
                // A block without a timing line (the WEBVTT header, a note) is no cue.
                val timing = lines.indexOfFirst { "-->" in it }.takeIf { it >= 0 }
                    ?: return@mapNotNull null
                val (start, end) = lines[timing].split("-->")
                    .map { time(it.trim().substringBefore(' ')) }
                val text = lines.drop(timing + 1)
                    .joinToString("\n")
                    .replace(Regex("<[^>]*>"), "")
                TimedCue(start, end, text)
            }
    }.getOrDefault(emptyList())

    /** A cue time (h:mm:ss,mmm or mm:ss.mmm) in milliseconds. */
    private fun time(text: String): Long {
        val parts = text.replace(',', '.').split(':')
        val minutes = parts.dropLast(1).fold(0L) { acc, p -> acc * 60 + p.toLong() }
        val seconds = parts.last().toDouble() + minutes * 60
        return (seconds * 1000).toLong()
    }
}
