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
            val latest = UpdateFetcher.latest()
            // The time is stored even when the fetch returns null, so a failed check still counts
            // as a check.
            store.setLastUpdateCheckAt(System.currentTimeMillis())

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
