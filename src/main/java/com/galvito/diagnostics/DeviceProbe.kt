/*
 * Builds a DeviceInfo from Build constants, the UI mode service and the package manager's leanback
 * feature flag. Any null Build string is replaced with "unknown".
 */
package com.galvito.diagnostics

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

/**
 * Reads Android TV identification facts. Pure reads, no side effects.
 */
class DeviceProbe(private val context: Context) {

    fun read(): DeviceInfo {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // If the service is unavailable, the safe cast yields null. Null never equals the
        // television mode type, so isTvUi falls back to false.
        val isTvUi = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

        return DeviceInfo(
            manufacturer = Build.MANUFACTURER ?: "unknown",
            brand = Build.BRAND ?: "unknown",
            model = Build.MODEL ?: "unknown",
            device = Build.DEVICE ?: "unknown",
            product = Build.PRODUCT ?: "unknown",
            androidRelease = Build.VERSION.RELEASE ?: "unknown",
            apiLevel = Build.VERSION.SDK_INT,
            isTelevisionUiMode = isTvUi,
            hasLeanbackFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        )
    }
}
