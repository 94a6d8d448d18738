package com.galvito.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.galvito.account.AccountGraph
import com.galvito.account.AccountState
import com.galvito.account.ui.FirstRun
import com.galvito.account.ui.phone.WelcomeScreen
import com.galvito.core.filter.Profile
import com.galvito.household.HouseholdSettings
import com.galvito.household.OnFinish
import com.galvito.ui.FfTheme
import com.galvito.ui.footer.LaunchUpdateCheck
import kotlinx.coroutines.launch

/**
 * The settings surface, split by device:
 * - a **touch** device (no leanback feature) takes [SettingsScreenTouch], which commits each
 *   setting through the household-synced [HouseholdSettings] and shows the first-run welcome,
 *   reusing [AccountState] and the Account vertical's own [WelcomeScreen];
 * - the **TV** takes [SettingsScreenTv].
 */
class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate, or it has no effect
        // on this launch.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val store = SettingsStore(this)
        // The port is chosen at runtime by form factor: anything without leanback is a touch device.
        val isTouchDevice = !packageManager.hasSystemFeature("android.software.leanback")
        // This must run before setContent, whose first composition reads householdSettings and
        // accounts from AccountGraph.
        AccountGraph.init(applicationContext)

        setContent {
            LaunchUpdateCheck()
            val household = AccountGraph.householdSettings
            val settings by household.settings.collectAsState()
            val isManagedRemotely by household.isManagedRemotely.collectAsState()
            val profile = settings.profile
            val showSubtitles = settings.showSubtitles
            // Commit every change through a read-modify-write that preserves the other fields.
            // A failed write becomes a visible, retryable message instead of an uncaught crash.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            var saveError by remember { mutableStateOf<String?>(null) }
            // Writes run in the composition's scope, so one still in flight is cancelled if this
            // content leaves composition.
            val edit: ((HouseholdSettings) -> HouseholdSettings) -> Unit = { transform ->
                scope.launch {
                    // A success clears any earlier message, so one good save removes a failure
                    // shown by a previous edit.
                    saveError =
                        if (household.update(transform).exceptionOrNull() != null) SAVE_FAILED else null
                }
            }
            val onProfile: (Profile) -> Unit = { chosen -> edit { it.copy(profile = chosen) } }
            // Each toggle flips the value update hands the transform, not the composed
            // showSubtitles, so it works from that value even if the screen has not recomposed
            // yet.
            val onToggleSubtitles: () -> Unit = { edit { it.copy(showSubtitles = !it.showSubtitles) } }
            val onToggleAutoPlayNext: () -> Unit = { edit { it.copy(autoPlayNext = !it.autoPlayNext) } }
            val onFinishChoice: (OnFinish) -> Unit = { chosen -> edit { it.copy(onFinish = chosen) } }
            val onDiagnostics: (() -> Unit)? = null
            if (isTouchDevice) {
                FfTheme {
                    val account by AccountGraph.accounts.state.collectAsState()
                    // The welcome is shown once: after it is dismissed, a signed-out launch goes
                    // straight to this chooser, and "Sign in" always reaches the Account vertical's
                    // own sign-in.
                    var welcomeSeen by remember { mutableStateOf(store.welcomeSeen) }
                    // The flag is persisted before the state flips, so a relaunch after dismissal
                    // reads welcomeSeen as true.
                    val dismiss: () -> Unit = {
                        store.welcomeSeen = true
                        welcomeSeen = true
                    }
                    // A launch can start signed in: a session is proof of setup, so the welcome
                    // never shows for an existing account.
                    androidx.compose.runtime.LaunchedEffect(account) {
                        if (account is AccountState.SignedIn && !welcomeSeen) dismiss()
                    }
                    if (FirstRun.shouldShowWelcome(true, welcomeSeen, account)) {
                        WelcomeScreen(
                            onGetStarted = dismiss,
                            onSignIn = {
                                dismiss() // sign-in never returns here, so the welcome must not reappear
                                startActivity(
                                    android.content.Intent(
                                        this, com.galvito.account.ui.phone.AccountActivity::class.java
                                    ).putExtra("screen", "signin")
                                )
                            },
                            onOfflineReturn = dismiss,
                        )
                    } else {
                        SettingsScreenTouch(
                            profile = profile,
                            showSubtitles = showSubtitles,
                            autoPlayNext = settings.autoPlayNext,
                            onFinish = settings.onFinish,
                            versionName = versionName(),
                            saveError = saveError,
                            onSelect = onProfile,
                            onToggleSubtitles = onToggleSubtitles,
                            onToggleAutoPlayNext = onToggleAutoPlayNext,
                            onFinishChoice = onFinishChoice,
                            onDiagnostics = onDiagnostics,
                        )
                    }
                }
            } else {
                // The TV uses the tv-material3 dark scheme.
                MaterialTheme(colorScheme = darkColorScheme()) {
                    // No edit callbacks or saveError are passed, so this call only displays the
                    // household settings; only this screen receives isManagedRemotely.
                    SettingsScreenTv(
                        profile = profile,
                        showSubtitles = showSubtitles,
                        autoPlayNext = settings.autoPlayNext,
                        onFinish = settings.onFinish,
                        subtitlesAdministered = isManagedRemotely,
                        versionName = versionName(),
                        onDiagnostics = onDiagnostics,
                    )
                }
            }
        }
    }

    /**
     * A null versionName or any lookup failure yields "?" rather than throwing into composition.
     */
    fun versionName(): String =
        try {
            // getPackageInfo with an int flag is deprecated on newer API levels but still works on
            // all of them.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }

    private companion object {
        const val SAVE_FAILED = "Could not save \u2014 check your connection"
    }
}
