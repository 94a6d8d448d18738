/*
 * Animates the list 320 pixels forward toward its end and suspends until finished.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollForward(listState: LazyListState) {
    listState.animateScrollBy(320f)
}
