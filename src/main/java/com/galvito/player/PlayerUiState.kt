package com.galvito.player

import com.galvito.subtitles.CinemetaCatalogEntry

/**
 * Everything the UI renders. Deliberately does NOT expose the player object.
 */
data class PlayerUiState(
    /** Starts [FilterMode.Pending] until the filter mode is known. */
    val mode: FilterMode = FilterMode.Pending(),
    /** Index of the stop screen being shown. */
    val stopScreenIndex: Int = 0,
    /** What is loading. Null before any is set. */
    val request: PlaybackRequest? = null,
    /** Live mute state. */
    val muted: Boolean = false,
    /** A stream error, if any. */
    val error: String? = null,
    val showSubtitles: Boolean = false,
    val controlsVisible: Boolean = false,
    val menu: TrackMenuState? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = -1L,
    val isPlaying: Boolean = false,
    /** Set when playback started from a saved position. Null otherwise. */
    val resumedFromMs: Long? = null,
    /** Zoom-to-fill toggle: the video uses the whole screen. */
    val videoFill: Boolean = false,
    /** The credits card state. */
    val endCard: EndCardState = EndCardState.Hidden,
    /** What "Play next episode" loads. Null when there isn't one, which hides the option. */
    val nextRequest: PlaybackRequest? = null,
    /** A later episode of the title listed by its Stremio addon, if any. */
    val nextInStremio: NextInStremio? = null,
    /** Picks for the post-stop dialog. Empty until they arrive. */
    val suggestions: List<CinemetaCatalogEntry> = emptyList(),
    /** A device-to-device movie hand-off in flight. Null when idle. */
    val transfer: TransferState? = null,
    /** Whether the buffering spinner is shown. */
    val buffering: Boolean = false,
    /** Whether a load has started playing at least once. */
    val playbackBegun: Boolean = false,
) {
    /**
     * Derived rather than stored, so it always agrees with nextRequest: true exactly when that is
     * non-null. A later episode known only through nextInStremio leaves this false, so that case
     * needs its own check. Being declared in the class body, it stays out of equals, hashCode and
     * copy.
     */
    val canPlayNext: Boolean get() = nextRequest != null
}
