package com.galvito.update

import android.os.Build

/**
 * Pure decision of how to install a downloaded APK.
 */
internal sealed interface InstallRoute {
    /** API 26+ with package-install permission: install now. */
    object Install : InstallRoute

    /** API 26+ without package-install permission: open the per-app unknown-sources screen. */
    object AskUnknownSources : InstallRoute

    /** Below API 26 with unknown sources enabled: install now. */
    object InstallLegacy : InstallRoute

    /** Below API 26 without unknown sources: open the global security settings screen. */
    object LegacySecuritySettings : InstallRoute

    companion object {
        fun of(
            sdkInt: Int,
            canRequestPackageInstalls: Boolean,
            nonMarketAllowed: Boolean,
        ): InstallRoute = when {
            // At API 26 and above, nonMarketAllowed is ignored. Below API 26,
            // canRequestPackageInstalls is ignored. Example: of(25, true, false) gives
            // LegacySecuritySettings.
            sdkInt >= Build.VERSION_CODES.O ->
                if (canRequestPackageInstalls) Install else AskUnknownSources
            nonMarketAllowed -> InstallLegacy
            else -> LegacySecuritySettings
        }
    }
}
