package com.galvito.player

/**
 * The track menu as pure data: items, cursor, and the mapping from the highlighted row to an action.
 *
 * The menu renders rows in this order, which [selection] inverts back to a [MenuSelection]:
 * 0 = Subtitles toggle, 1..n = audio tracks, last = Picture (video fill) toggle, so row `i+1` is
 * audio option `i`.
 */
data class TrackMenuState(
    val showSubtitles: Boolean,
    val audio: List<AudioOption>,
    val videoFill: Boolean = false,
    val index: Int = 0,
) {
    val items: List<String>
        get() = buildList {
            add("Subtitles: ${if (showSubtitles) "On" else "Off"}")
            audio.forEach { add("Audio: ${it.label}${if (it.selected) "  ●" else ""}") }
            add("Picture: ${if (videoFill) "Fill" else "Fit"}")
        }

    /**
     * The cursor is clamped to 0..items.lastIndex and never wraps.
     */
    fun up(): TrackMenuState = copy(index = (index - 1).coerceAtLeast(0))

    fun down(): TrackMenuState = copy(index = (index + 1).coerceAtMost(items.lastIndex))

    /** The action behind the highlighted row. */
    fun selection(): MenuSelection = when (index) {
        0 -> MenuSelection.ToggleSubtitles
        // There are always at least two rows, so 0 and lastIndex never coincide. With no audio
        // options, row 1 is the Picture toggle.
        items.lastIndex -> MenuSelection.ToggleVideoFill
        else -> MenuSelection.SelectAudio(index - 1)
    }
}
