package com.galvito.player

import kotlin.jvm.internal.Lambda

/** Sets the track menu's selected index, keeping the rest of its state. */
internal class PlayerActivityTrackMenuIndex(private val index: Int) : Lambda<TrackMenuState>(1), (TrackMenuState) -> TrackMenuState {
    /**
     * copy keeps every other field and leaves the passed state untouched.
     */
    override fun invoke(state: TrackMenuState): TrackMenuState = state.copy(index = index)
}
