/*
 * Puts the foreground service rows inside a section titled "Foreground service".
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun ForegroundServiceItem(state: ProbeState) = Section("Foreground service") {
    ForegroundServiceContent(state)
}
