/*
 * Hides the player controls after waiting the given number of milliseconds.
 */
package com.galvito.player

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun PlayerViewModel.autoHideControls(autoHideMs: Long) {
    delay(autoHideMs)
    _ui.update { it.copy(controlsVisible = false) }
}
