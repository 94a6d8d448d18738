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

    fun read(): PermissionInfo = PermissionInfo(
        notificationListenerEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .isNotificationListenerAccessGranted(ComponentName(context, MediaListenerService::class.java)),
        notificationListenerSettingsReachable = context.packageManager.resolveActivity(listenerSettingsIntent(), 0) != null,
        // Below Android 13 posting notifications needs no runtime grant.
        postNotificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
    )

    /** The system screen where notification access is granted. */
    fun listenerSettingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
}
