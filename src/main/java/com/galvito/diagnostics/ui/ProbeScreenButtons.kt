/*
 * Lays out one horizontal row of action buttons for a lazy list item and hands every click to a
 * callback the caller supplies. The caller also owns the focus requester, which is bound to the
 * first button, and the probe state, which decides whether the last button starts or stops the
 * service.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

import com.galvito.diagnostics.ProbeState

@Composable
internal fun LazyItemScope.ProbeButtons(
    state: ProbeState,
    firstButton: FocusRequester,
    onMute: () -> Unit,
    onUnmute: () -> Unit,
    onOpenListenerSettings: () -> Unit,
    onStartService: () -> Unit,
    onStopService: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Binding the caller's requester to Mute lets the screen request focus directly on this
        // button.
        Button(onClick = onMute, modifier = Modifier.focusRequester(firstButton)) {
            Text("Mute")
        }
        Button(onClick = onUnmute) { Text("Unmute") }
        Button(onClick = onOpenListenerSettings) { Text("Listener settings") }
        // Only one of Start and Stop appears: a running service shows Stop, otherwise Start.
        if (state.foregroundServiceRunning) {
            Button(onClick = onStopService) { Text("Stop service") }
        } else {
            Button(onClick = onStartService) { Text("Start service") }
        }
    }
}
