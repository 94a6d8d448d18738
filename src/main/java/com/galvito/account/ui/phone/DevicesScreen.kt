/*
 * Shows the account's household devices with usage text, a loading spinner, one row per device
 * with a Remove button, an error line, an add-slot button when at the limit, and a
 * remove-confirmation dialog. DevicesScreen builds a DevicesPresenter from two repositories and a
 * coroutine scope, collects its state flow, and hands that state plus the presenter's remove
 * callbacks to the stateless DevicesContent. The dialog appears whenever the state carries
 * confirmRemoveDeviceId, and its buttons route back to the presenter. The preview feeds a fixed
 * DevicesUiState straight to DevicesContent, with no presenter.
 */
package com.galvito.account.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvito.account.AccountGraph
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import com.galvito.account.HouseholdDevice

/**
 * In this file it is only used as the preview's deviceLimit.
 */
private const val DEFAULT_DEVICE_LIMIT = 3

@Composable
fun DevicesScreen(
    deviceRepository: DeviceRepository = AccountGraph.devices,
    entitlementRepository: EntitlementRepository = AccountGraph.entitlements,
    onAddDeviceSlot: () -> Unit
) {
    // Compose cancels this scope when DevicesScreen leaves the composition, so whatever the
    // presenter launches in it ends with the screen.
    val scope = rememberCoroutineScope()
    // remember has no keys, so the presenter is created once, and later changes to the repository
    // arguments are not picked up.
    val presenter = remember {
        DevicesPresenter(
            deviceRepository,
            entitlementRepository,
            scope
        )
    }
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes
    // through the delegated state.
    val state by presenter.state.collectAsStateWithLifecycle()
    DevicesContent(
        state = state,
        onRemoveClicked = presenter::onRemoveClicked,
        onRemoveCancelled = presenter::onRemoveCancelled,
        onRemoveConfirmed = presenter::onRemoveConfirmed,
        onAddDeviceSlot = onAddDeviceSlot
    )
}

/**
 * Takes only plain state and callbacks, so the preview can render it without repositories.
 */
@Composable
private fun DevicesContent(
    state: DevicesUiState,
    onRemoveClicked: (String) -> Unit,
    onRemoveCancelled: () -> Unit,
    onRemoveConfirmed: () -> Unit,
    onAddDeviceSlot: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Devices", style = MaterialTheme.typography.headlineSmall)
        Text(state.usageText, style = MaterialTheme.typography.bodyMedium)

        // The spinner is drawn above the list rather than replacing it, so stale rows stay visible
        // while loading.
        if (state.isLoading) {
            CircularProgressIndicator()
        }

        state.devices.forEach { device ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        "[${device.kind}] ${device.name}",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(device.model, style = MaterialTheme.typography.bodySmall)
                    Text(
                        lastSeenLabel(device.lastSeen),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // While any removal is in progress, every Remove button is disabled, and only the
                // matching row swaps its label for a spinner.
                TextButton(
                    onClick = { onRemoveClicked(device.id) },
                    enabled = state.removeInProgressId == null
                ) {
                    if (state.removeInProgressId == device.id) {
                        CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                    } else {
                        Text("Remove")
                    }
                }
            }
            HorizontalDivider()
        }

        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // The add button shows only when atLimit is true.
        if (state.atLimit) {
            Button(
                onClick = onAddDeviceSlot,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Add TV or Tablet")
            }
        }

        if (state.confirmRemoveDeviceId != null) {
            // find returns null when the pending id is no longer in the list, and the text then
            // falls back to "this device".
            val device = state.devices.find { it.id == state.confirmRemoveDeviceId }
            AlertDialog(
                onDismissRequest = onRemoveCancelled,
                title = { Text("Remove device?") },
                text = {
                    Text("Remove \"${device?.name ?: "this device"}\" from your account?")
                },
                confirmButton = {
                    TextButton(onClick = onRemoveConfirmed) { Text("Remove") }
                },
                dismissButton = {
                    TextButton(onClick = onRemoveCancelled) { Text("Cancel") }
                }
            )
        }
    }
}

/**
 * Integer division floors each unit: 90 minutes gives "1h ago" and 1500 minutes gives "1d ago". A
 * timestamp in the future gives negative minutes and reads "just now". The label is computed
 * during composition, so it only changes when the screen recomposes.
 */
private fun lastSeenLabel(lastSeen: Long?): String {
    // A null timestamp returns early, so the arithmetic below only sees real values.
    lastSeen ?: return "Last seen: unknown"
    val minutes = (System.currentTimeMillis() - lastSeen) / 60_000
    return when {
        minutes < 1 -> "Last seen: just now"
        minutes < 60 -> "Last seen: ${minutes}m ago"
        minutes < 1440 -> "Last seen: ${minutes / 60}h ago"
        else -> "Last seen: ${minutes / 1440}d ago"
    }
}

/**
 * The two sample timestamps show two branches of lastSeenLabel: 5 minutes gives "5m ago", and
 * 7,200,000 ms is 120 minutes, which gives "2h ago".
 */
@Preview
@Composable
private fun DevicesScreenPreview() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        DevicesContent(
            state = DevicesUiState(
                devices = listOf(
                    HouseholdDevice(
                        id = "1",
                        name = "Living Room Fire TV",
                        kind = "tv",
                        model = "Amazon Fire TV",
                        lastSeen = System.currentTimeMillis() - (5 * 60_000)
                    ),
                    HouseholdDevice(
                        id = "2",
                        name = "Kids' iPad",
                        kind = "tablet",
                        model = "iPad",
                        lastSeen = System.currentTimeMillis() - (2 * 3_600_000)
                    )
                ),
                deviceLimit = DEFAULT_DEVICE_LIMIT
            ),
            onRemoveClicked = {},
            onRemoveCancelled = {},
            onRemoveConfirmed = {},
            onAddDeviceSlot = {}
        )
    }
}
