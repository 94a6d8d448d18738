package com.galvito.player

/** Sets the menu's fill flag. */
internal class FillMenuUpdate(private val fill: Boolean) : (TrackMenuState) -> TrackMenuState {
    /**
     * Only fill changes; copy carries every other field over.
     */
    override fun invoke(s: TrackMenuState): TrackMenuState = s.copy(videoFill = fill)
}
