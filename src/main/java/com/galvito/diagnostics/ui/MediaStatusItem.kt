/*
 * Shows one warning-tinted status row: the recorded media error if present, otherwise a playback
 * hint when no session exists.
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun MediaStatusItem(state: ProbeState) {
    state.media.error?.let {
        KeyValue("Status", it, Warn)
    } ?: run {
        // A recorded error takes precedence; with sessions present and no error, nothing renders.
        if (state.media.sessions.isEmpty()) {
            KeyValue(
                "Status",
                "No active media session. Start playback in Stremio, Netflix, DStv or YouTube.",
                Warn,
            )
        }
    }
}
