package com.galvito.player

/** Moves the menu's focused row up. */
internal object MenuUpAction : (TrackMenuState) -> TrackMenuState {
    /**
     * A stateless object, so one shared instance serves every call.
     */
    override fun invoke(s: TrackMenuState): TrackMenuState = s.up()
}
