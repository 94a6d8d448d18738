/*
 * Shows the notification listener, its settings screen and the POST_NOTIFICATIONS grant as
 * labelled rows, and colors each one by its boolean.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galvito.diagnostics.ProbeState

@Composable
internal fun LazyItemScope.PermissionsSection(state: ProbeState) {
    Section(title = "Permissions") {
        KeyValue(
            "Notification listener",
            if (state.permissions.notificationListenerEnabled) "enabled" else "NOT enabled",
            valueColor = tint(state.permissions.notificationListenerEnabled),
        )
        // This row picks Good or Warn directly instead of going through tint, so a missing
        // settings screen is shown in Warn.
        KeyValue(
            "Listener settings screen",
            if (state.permissions.notificationListenerSettingsReachable) "reachable" else "MISSING on this build",
            valueColor = if (state.permissions.notificationListenerSettingsReachable) Good else Warn,
        )
        // The text reads granted or denied, and the color follows the same flag.
        KeyValue(
            "POST_NOTIFICATIONS",
            if (state.permissions.postNotificationsGranted) "granted" else "denied",
            valueColor = tint(state.permissions.postNotificationsGranted),
        )
    }
}
