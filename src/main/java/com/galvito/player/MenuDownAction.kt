/*
 * Menu transform returning whatever TrackMenuState.down produces.
 */
package com.galvito.player

internal object MenuDownAction : (TrackMenuState) -> TrackMenuState {
    override fun invoke(s: TrackMenuState): TrackMenuState = s.down()
}
