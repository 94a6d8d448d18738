package com.galvito.update

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galvito.settings.SettingsStore
import java.io.File

@Composable
fun rememberDirectUpdater(): DirectUpdater {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so a new context builds a new updater. The updater gets the
    // application context, while SettingsStore gets the composition's context.
    return remember(context) {
        DirectUpdater(context.applicationContext, scope, SettingsStore(context))
    }
}

/**
 * Returns an installer callback for a downloaded APK. Falls back to [onHelp] whenever the
 * install cannot be started or the unknown-sources permission is not granted.
 */
@Composable
fun rememberApkInstall(onHelp: () -> Unit): (File, Int) -> Unit {
    val context = LocalContext.current
    // Install waiting for the user to come back from the unknown-sources screen.
    var pending by remember { mutableStateOf<Pair<File, Int>?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Cleared before retrying, so a stray second result cannot replay the same install. The
        // result code is ignored and the permission is re-read instead.
        val retry = pending
        pending = null
        if (retry != null) {
            // Only Install counts after the settings screen. Any other route means the permission
            // is still not granted.
            if (ApkInstaller.route(context) == InstallRoute.Install) {
                if (!ApkInstaller.install(context, retry.first, retry.second)) onHelp()
            } else {
                onHelp()
            }
        }
    }
    return { file, reason ->
        when (ApkInstaller.route(context)) {
            InstallRoute.Install, InstallRoute.InstallLegacy ->
                if (!ApkInstaller.install(context, file, reason)) onHelp()
            InstallRoute.AskUnknownSources -> {
                // Stored before launching so the result callback can find the install to retry.
                pending = file to reason
                runCatching { launcher.launch(ApkInstaller.unknownSourcesIntent(context)) }
                    .onFailure {
                        // A failed launch clears the pending install, so a later unrelated result
                        // cannot start it.
                        pending = null
                        onHelp()
                    }
            }
            // This route has no retry path, so the user is sent to help.
            InstallRoute.LegacySecuritySettings -> onHelp()
        }
    }
}
