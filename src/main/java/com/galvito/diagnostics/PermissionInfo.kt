package com.galvito.diagnostics

/** What the app may do for the media probe. */
data class PermissionInfo(
    val notificationListenerEnabled: Boolean,
    val notificationListenerSettingsReachable: Boolean,
    val postNotificationsGranted: Boolean,
)
