/*
 * Animates the list 320 pixels back toward its start and suspends until finished.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollBackward(listState: LazyListState) {
    listState.animateScrollBy(-320f)
}
