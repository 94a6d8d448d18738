/*
 * Shows whether the foreground service is running, plus an error row flagged Bad when one exists.
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun ForegroundServiceContent(state: ProbeState) {
    KeyValue("Running", yesNo(state.foregroundServiceRunning), tint(state.foregroundServiceRunning))
    // Skipped entirely when no error is recorded.
    state.foregroundServiceError?.let { KeyValue("Error", it, Bad) }
}
