package com.galvito.player

/** Sets whether the track menu is shown. */
private class ShowMenuUpdate(private val show: Boolean) : (TrackMenuState) -> TrackMenuState {
    /**
     * Only show changes; copy carries every other field over.
     */
    override fun invoke(s: TrackMenuState): TrackMenuState = s.copy(show = show)
}
