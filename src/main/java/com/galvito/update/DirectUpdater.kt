package com.galvito.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import com.galvito.settings.SettingsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

/**
 * Drives the in-app update: checks the server, downloads the new build, and installs it.
 *
 * Deciding what a check means is [UpdateDecision]'s job and fetching the release is [UpdateFetcher]'s.
 * This class only owns the state a screen observes and the housekeeping around it.
 */
class DirectUpdater(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: SettingsStore,
) {

    var state: DirectUpdateState by mutableStateOf(DirectUpdateState.Idle)
        private set

    /** The last check's decision. */
    var decision: UpdateDecision by mutableStateOf(UpdateDecision.UpToDate)
        private set

    /** The release the last check found, once one is known. */
    var release: LatestRelease? by mutableStateOf(null)
        private set

    /** This install's versionCode, or 0 if it cannot be read. */
    val currentVersionCode: Int = runCatching {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        ).toInt()
    }.getOrDefault(0)

    /**
     * Checks whether a newer build exists and passes the decision to [onDecided].
     * [manual] does not change what the check does.
     */
    fun check(manual: Boolean, onDecided: (UpdateDecision) -> Unit = {}) {
        // This guard matches isActionable. A repeated call during a check or download returns
        // without launching a second coroutine.
        if (state is DirectUpdateState.Checking || state is DirectUpdateState.Downloading) return
        state = DirectUpdateState.Checking
        scope.launch {
            val latest = UpdateFetcher.latest(store.updateManifestUrl)
            // The time is stored even when the fetch returns null, so a failed check still counts
            // as a check.
            store.lastUpdateCheckAt = System.currentTimeMillis()

            // onDecided is never called on this path.
            if (latest == null) {
                state = DirectUpdateState.Unavailable
                return@launch
            }

            // The release is set before the state changes, so an observer reacting to Available
            // can already call downloadAndInstall.
            release = latest
            val found = UpdateDecision.decide(currentVersionCode, latest)
            decision = found
            state = if (found == UpdateDecision.UpToDate) {
                DirectUpdateState.UpToDate
            } else {
                DirectUpdateState.Available(latest.versionName)
            }
            onDecided(found)
        }
    }

    /**
     * Downloads the release's APK and hands it to [install].
     */
    fun downloadAndInstall(install: (file: File, versionCode: Int) -> Unit) {
        // Nothing happens until a check has found a release.
        val latest = release ?: return
        if (state is DirectUpdateState.Downloading) return
        state = DirectUpdateState.Downloading(0)
        scope.launch {
            val file = ApkDownloader.download(context, latest) { percent ->
                if (state is DirectUpdateState.Downloading) state = DirectUpdateState.Downloading(percent)
            }
            if (file == null) {
                state = DirectUpdateState.Failed("the download did not complete")
                return@launch
            }
            // This state is set before install runs, so a failed() call from inside install
            // overrides it.
            state = DirectUpdateState.ReadyToInstall
            install(file, latest.versionCode)
        }
    }

    /** Hands the APK file for the known release to [install] again. */
    fun installReady(install: (file: File, versionCode: Int) -> Unit) {
        val latest = release ?: return
        // This reuses the path for that versionCode and does not download again.
        install(ApkDownloader.fileFor(context, latest.versionCode), latest.versionCode)
    }

    fun failed(reason: String) {
        state = DirectUpdateState.Failed(reason)
    }
}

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
