package com.galvito.player


/** Sets the track menu's selected index, keeping the rest of its state. */
internal class PlayerActivityTrackMenuIndex(private val index: Int) : (TrackMenuState) -> TrackMenuState {
    /**
     * copy keeps every other field and leaves the passed state untouched.
     */
    override fun invoke(state: TrackMenuState): TrackMenuState = state.copy(index = index)
}
