package com.galvito.diagnostics

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** Reads the permissions the diagnostics need. Pure reads, no side effects. */
class PermissionProbe(private val context: Context) {

    /** The three grants as they stand now. */
    fun read(): PermissionInfo = PermissionInfo(
        // Android 8.1 is the first that can tell whether a listener has access.
        notificationListenerEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .isNotificationListenerAccessGranted(
                    ComponentName(context, MediaListenerService::class.java),
                ),
        // Some TVs leave the screen out, so the probe says whether it can be opened at all.
        notificationListenerSettingsReachable =
            context.packageManager.resolveActivity(listenerSettingsIntent(), 0) != null,
        // Below Android 13 posting notifications needs no runtime grant.
        postNotificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED,
    )

    /** The system screen where notification access is granted. */
    fun listenerSettingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
}
