package com.galvito.player

/** Sets the menu's subtitles flag. */
internal class ShowMenuUpdate(private val show: Boolean) : (TrackMenuState) -> TrackMenuState {
    /**
     * Only showSubtitles changes; copy carries every other field over.
     */
    override fun invoke(s: TrackMenuState): TrackMenuState = s.copy(showSubtitles = show)
}
