package com.galvito.ui.footer

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galvito.update.InstallHelpScreen
import com.galvito.update.UpdatePromptDialog
import com.galvito.update.rememberApkInstall

/**
 * Un bouton d'action qui montre l'état de la mise à jour. Selon cet état, le clic lance
 * le téléchargement puis l'installation, installe un APK déjà prêt, ou relance une
 * vérification manuelle.
 *
 * Quand l'installation exige d'abord l'autorisation "installer depuis cette application"
 * (voir [rememberApkInstall]), une aide ([InstallHelpScreen]) s'affiche.
 */
@Composable
fun UpdateRow(isTouchDevice: Boolean) {
    val updater = com.galvito.update.rememberDirectUpdater()
    var showHelp by remember { mutableStateOf(false) }
    // A missing install permission sets showHelp, which shows InstallHelpScreen below until
    // dismissed.
    val install = com.galvito.update.rememberApkInstall(
        onHelp = {
            showHelp = true
            updater.failed(INSTALL_FAILED)
        },
    )
    val s = com.galvito.update.DirectUpdateState.label(updater.state)
    // Keyed only on updater and install, so the lambda survives state changes; it reads
    // updater.state at click time instead of capturing it.
    val onAction = remember(updater, install) {
        {
            val state = updater.state
            when {
                state is com.galvito.update.DirectUpdateState.Available ->
                    updater.downloadAndInstall(install)
                state is com.galvito.update.DirectUpdateState.ReadyToInstall ->
                    updater.installReady(install)
                // Tested after Available and ReadyToInstall, so those two never fall back to a
                // manual check; any other state does nothing.
                com.galvito.update.DirectUpdateState.isActionable(state) -> updater.check(manual = true)
                else -> Unit
            }
        }
    }
    FooterAction(isTouchDevice, s, onAction)
    if (showHelp) InstallHelpScreen(isTouchDevice, legacy = isLegacyInstall(), onDismiss = remember { { showHelp = false } })
}

/**
 * Déclenche une vérification de mise à jour au lancement (selon
 * [com.galvito.update.UpdateSchedule]) et, si la décision n'est pas "à jour",
 * demande à l'utilisateur s'il veut installer la nouvelle version.
 *
 * Quand l'installation exige d'abord l'autorisation "installer depuis cette app"
 * ([rememberApkInstall]), la même aide visuelle que [UpdateRow] s'affiche.
 */
@Composable
fun LaunchUpdateCheck() {
    val context = LocalContext.current
    val updater = com.galvito.update.rememberDirectUpdater()
    val store = remember(context) { com.galvito.settings.SettingsStore(context) }
    // Devices without the leanback feature get the touch layout.
    val touchUi = remember(context) { !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    var prompted by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val install = com.galvito.update.rememberApkInstall(
        onHelp = {
            showHelp = true
            updater.failed(INSTALL_FAILED)
        },
    )

    // The Unit key runs this once while the composable stays in composition. Stale APKs are purged
    // before the schedule test, so skipped checks still clean up.
    LaunchedEffect(Unit) {
        // Supprime les APK téléchargés périmés au regard de la version installée.
        com.galvito.update.ApkDownloader.purgeStale(context, updater.currentVersionCode)
        val now = System.currentTimeMillis()
        if (!com.galvito.update.UpdateSchedule.shouldCheck(store.lastUpdateCheckAt, now)) return@LaunchedEffect
        updater.check(manual = false) { decision ->
            if (decision != com.galvito.update.UpdateDecision.UpToDate) prompted = true
        }
    }

    val release = updater.release
    // The dialog also waits for a release; dismissing clears prompted, and the effect does not
    // rerun, so it stays closed.
    if (prompted && release != null) {
        UpdatePromptDialog(
            isTouchDevice = touchUi,
            versionName = release.versionName,
            notes = release.notes,
            dismissible = com.galvito.update.UpdatePrompt.canDismiss(updater.decision),
            status = when (val s = updater.state) {
                is com.galvito.update.DirectUpdateState.Downloading,
                is com.galvito.update.DirectUpdateState.Failed -> com.galvito.update.DirectUpdateState.label(s)
                else -> null
            },
            onUpdate = remember(updater, install) { { updater.downloadAndInstall(install) } },
            onLater = remember { { prompted = false } },
        )
    }

    if (showHelp) InstallHelpScreen(touchUi, legacy = isLegacyInstall(), onDismiss = remember { { showHelp = false } })
}

/**
 * Before Android 8.0 (API 26), unknown sources is a device-wide setting rather than a per-app
 * permission.
 */
private fun isLegacyInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

/** Why the update stopped when the installer could not be started. */
private const val INSTALL_FAILED = "the installer did not start"
