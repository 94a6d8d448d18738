/*
 * Shows the app's settings and, on touch devices, a one-time welcome. Values come from the account
 * graph's household settings flow, collected as Compose state. Changes are written back through
 * that object's update call in a coroutine. The touch screen gets the values plus change callbacks
 * and shows a message when a save fails. The TV screen gets only the values, a remote-management
 * flag and a diagnostics handler, so it displays settings but has no way to change them. Small
 * helpers at the end provide labels, hints and section headings shared by both screens.
 */
package com.galvito.settings

import android.content.pm.PackageManager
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.galvito.account.ui.AccountSettingsSection
import com.galvito.diagnostics.ui.ProbeActivity
import com.galvito.setup.SetupGuideEntry
import com.galvito.setup.SetupReminderCard
import com.galvito.ui.Ff
import com.galvito.ui.FfType
import com.galvito.ui.footer.AppFooter
import com.galvito.ui.footer.QuietReviewPrompt

/**
 * The settings surface, split by device:
 * - a **touch** device (no leanback feature) takes [SettingsScreenTouch], which commits each
 *   setting through the household-synced [HouseholdSettings] and shows the first-run welcome,
 *   reusing [AccountState] and the Account vertical's own [WelcomeScreen];
 * - the **TV** takes [SettingsScreenTv].
 */
class SettingsActivity : ComponentActivity() {

    /**
     * The splash screen is installed before super.onCreate, as the splash-screen API expects.
     * AccountGraph.init runs before setContent, so it comes before any read of
     * AccountGraph.householdSettings or AccountGraph.accounts in the composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Created once per onCreate and captured only by the touch branch, where it persists the
        // welcome flag across launches.
        val store = SettingsStore(this)
        // The port is chosen at runtime by form factor: anything without leanback is a touch device.
        val isTouchDevice = !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        AccountGraph.init(applicationContext)

        setContent {
            LaunchUpdateCheck()
            val household = AccountGraph.householdSettings
            // Each emission of the flow recomposes both screens with a fresh snapshot; profile and
            // showSubtitles below are read from that snapshot on every recomposition.
            val settings by household.settings.collectAsState()
            val isManagedRemotely by household.isManagedRemotely.collectAsState()
            val profile = settings.profile
            val showSubtitles = settings.showSubtitles
            // Commit every change through a read-modify-write that preserves the other fields.
            // A failed write becomes a visible, retryable message instead of an uncaught crash.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            // Holds null when there is nothing to report and SAVE_FAILED after a failed write. It
            // is remembered, so it survives recomposition but not a new Activity instance.
            var saveError by remember { mutableStateOf<String?>(null) }
            // Each call launches its own coroutine, and saveError is set when that write
            // completes, so it shows the result of the last write to finish. For example, if a
            // subtitle toggle fails, the message appears; if the next profile change succeeds, it
            // is set back to null and the message goes away.
            val edit: ((HouseholdSettings) -> HouseholdSettings) -> Unit = { transform ->
                scope.launch {
                    saveError =
                        if (household.update(transform).exceptionOrNull() != null) SAVE_FAILED else null
                }
            }
            val onProfile: (Profile) -> Unit = { chosen -> edit { it.copy(profile = chosen) } }
            // The toggles invert the value passed to the transform, not the composed showSubtitles
            // or autoPlayNext. The flip therefore applies to whatever update supplies at write
            // time.
            val onToggleSubtitles: () -> Unit = { edit { it.copy(showSubtitles = !it.showSubtitles) } }
            val onToggleAutoPlayNext: () -> Unit = { edit { it.copy(autoPlayNext = !it.autoPlayNext) } }
            val onFinishChoice: (OnFinish) -> Unit = { chosen -> edit { it.copy(onFinish = chosen) } }
            // Always supplied here, so the Tools section appears on both screens; the nullable
            // type lets a caller leave it out.
            val onDiagnostics: (() -> Unit)? = {
                startActivity(android.content.Intent(this, ProbeActivity::class.java))
            }
            if (isTouchDevice) {
                FfTheme {
                    // Account state is collected only on touch devices, because only the welcome
                    // logic below depends on it.
                    val account by AccountGraph.accounts.state.collectAsState()
                    // The welcome is shown once: after it is dismissed, a signed-out launch goes
                    // straight to this chooser, and "Sign in" always reaches the Account vertical's
                    // own sign-in.
                    var welcomeSeen by remember { mutableStateOf(store.welcomeSeen) }
                    // Writes the persisted flag first, so the welcome stays dismissed after a
                    // restart. Then it sets the remembered state, which recomposes this screen
                    // away from the welcome now.
                    val dismiss: () -> Unit = {
                        store.welcomeSeen = true
                        welcomeSeen = true
                    }
                    // A launch can start signed in: a session is proof of setup, so the welcome
                    // never shows for an existing account.
                    androidx.compose.runtime.LaunchedEffect(account) {
                        // Keyed on account, so it runs again on each account change. A sign-in
                        // that happens while the welcome is open therefore dismisses it at once.
                        if (account is AccountState.SignedIn && !welcomeSeen) dismiss()
                    }
                    // Takes the welcome flag and current account state and chooses between the
                    // welcome and the settings chooser. After dismiss sets welcomeSeen, the next
                    // recomposition asks again.
                    if (FirstRun.shouldShowWelcome(true, welcomeSeen, account)) {
                        // Both onSignedIn and onNotNow use the same dismiss, so each way out of
                        // the welcome records that it was seen.
                        WelcomeScreen(
                            onSignedIn = dismiss,
                            onUseEmail = {
                                dismiss() // sign-in never returns here, so the welcome must not reappear
                                startActivity(
                                    android.content.Intent(
                                        this, com.galvito.account.ui.phone.AccountActivity::class.java
                                    ).putExtra("screen", "signin")
                                )
                            },
                            onNotNow = dismiss,
                        )
                    } else {
                        // Receives the household snapshot together with every setter and the
                        // current saveError, which is shown in the Episodes section.
                        SettingsScreenTouch(
                            profile = profile,
                            showSubtitles = showSubtitles,
                            autoPlayNext = settings.autoPlayNext,
                            onFinish = settings.onFinish,
                            version = versionName(),
                            saveError = saveError,
                            onProfile = onProfile,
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
                    // Gets no setters and no saveError, so on TV the values are only displayed.
                    // isManagedRemotely only changes the hint text under each section.
                    SettingsScreenTv(
                        profile = profile,
                        showSubtitles = showSubtitles,
                        autoPlayNext = settings.autoPlayNext,
                        onFinish = settings.onFinish,
                        isManagedRemotely = isManagedRemotely,
                        version = versionName(),
                        onDiagnostics = onDiagnostics,
                    )
                }
            }
        }
    }

    /**
     * Returns "?" when the package info has no versionName or when the lookup throws. It is called
     * again on each recomposition of either screen.
     */
    fun versionName(): String =
        try {
            // The getPackageInfo(String, Int) overload is deprecated on newer API levels; this
            // suppression keeps it without a warning.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }

    private companion object {
        /**
         * The em dash is written as a Unicode escape; this text is what the touch screen shows
         * under the episode options after a failed write.
         */
        const val SAVE_FAILED = "Could not save \u2014 check your connection"
    }
}

/** Widths below this use the phone sizes instead of the 10-foot sizes. */
private val PHONE_WIDTH_BREAKPOINT = 600.dp

// Focus starts on the profile block on open, so a D-pad press has somewhere to land.
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun SettingsScreenTv(
    profile: Profile,
    showSubtitles: Boolean,
    autoPlayNext: Boolean,
    onFinish: OnFinish,
    isManagedRemotely: Boolean,
    version: String,
    onDiagnostics: (() -> Unit)?,
) {
    // The requester is remembered so the same instance stays attached to the profile Column below.
    // LaunchedEffect(Unit) runs only when this screen enters the composition, not on each
    // recomposition.
    val profileFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { profileFocus.requestFocus() }
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Ff.ground)) {
        // Chosen from the box's measured width. For example, 480.dp gives Phone sizes, while
        // 600.dp exactly and 960.dp give Tv sizes, because the comparison is strict.
        val sizing =
            if (maxWidth < PHONE_WIDTH_BREAKPOINT) SettingsSizing.Phone else SettingsSizing.Tv
        // Insets are applied outside the scroll so content never scrolls under system bars. The
        // padding comes after verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(sizing.padding),
            verticalArrangement = Arrangement.spacedBy(sizing.gap),
        ) {
            SetupReminderCard()
            Text("GalviTo", color = Ff.ink, fontSize = sizing.headline)
            Text(
                "Set GalviTo as Stremio's external player (Player menu → External). " +
                    "Playback is muted during subtitle lines that match the profile below.",
                color = Ff.muted,
                fontSize = sizing.body,
            )

            // Focusable is needed here because the block holds only Text and has no clickable
            // child that could take D-pad focus on its own.
            Column(
                modifier = Modifier.focusRequester(profileFocus).focusable(),
                verticalArrangement = Arrangement.spacedBy(sizing.gap),
            ) {
                Text("Profile", color = Ff.ink, fontSize = sizing.title, modifier = Modifier.padding(top = 16.dp))
                // Only the current profile is listed, with a bullet, because this screen has no
                // way to choose another.
                Text("●  ${SettingsStore.label(profile)}", color = Ff.ink, fontSize = sizing.button)
                // The same hint is repeated under Profile, Subtitles and Episodes, and it changes
                // with isManagedRemotely.
                Text(managedHint(isManagedRemotely), color = Ff.muted, fontSize = sizing.small)
            }

            AccountSettingsSection(isTouchDevice = false)

            Text("Subtitles", color = Ff.ink, fontSize = sizing.title, modifier = Modifier.padding(top = 16.dp))
            Text(
                "Show subtitles on screen: ${if (showSubtitles) "On" else "Off"}",
                color = Ff.ink,
                fontSize = sizing.button,
            )
            Text(managedHint(isManagedRemotely), color = Ff.muted, fontSize = sizing.small)

            Text(
                "Episodes", color = Ff.ink, fontSize = sizing.title,
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                "Play the next episode automatically: ${if (autoPlayNext) "On" else "Off"}",
                color = Ff.ink, fontSize = sizing.button,
            )
            // Uses the same label mapping as the touch screen's options, so both screens name each
            // choice the same way.
            Text(
                "When a show finishes: ${onFinishLabel(onFinish)}",
                color = Ff.ink, fontSize = sizing.button,
            )
            Text(managedHint(isManagedRemotely), color = Ff.muted, fontSize = sizing.small)

            SetupGuideEntry(isTouchDevice = false)

            // The tools section appears only when a diagnostics handler is passed.
            if (onDiagnostics != null) {
                Text(
                    "Tools", color = Ff.ink, fontSize = sizing.title,
                    modifier = Modifier.padding(top = 16.dp),
                )
                // Unlike the Text rows above, a Button can take D-pad focus and be pressed.
                Button(onClick = onDiagnostics) {
                    Text("Diagnostics (compatibility probe)", fontSize = sizing.button)
                }
            }

            AppFooter(isTouchDevice = false, version = version)
        }
    }
}

/**
 * A stateless screen: every change goes out through a callback, and the new values return only as
 * parameters on the next recomposition. A tap does not change the display until the household flow
 * emits again.
 */
@Composable
fun SettingsScreenTouch(
    profile: Profile,
    showSubtitles: Boolean,
    autoPlayNext: Boolean,
    onFinish: OnFinish,
    version: String,
    saveError: String?,
    onProfile: (Profile) -> Unit,
    onToggleSubtitles: () -> Unit,
    onToggleAutoPlayNext: () -> Unit,
    onFinishChoice: (OnFinish) -> Unit,
    onDiagnostics: (() -> Unit)?,
) {
    QuietReviewPrompt(true)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ff.ground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(Ff.screenPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SetupReminderCard()
        MaterialText("GalviTo", style = FfType.display, modifier = Modifier.padding(bottom = 4.dp))

        AccountSettingsSection(isTouchDevice = true)

        SectionHeading("Profile")
        MaterialText(
            "Playback is muted during subtitle lines that match the profile you choose. " +
                "This applies to every device in your household.",
            style = FfType.small,
        )
        Spacer(Modifier.height(4.dp))
        // One row for each Profile constant, in declaration order. Both the row and its radio
        // button call onProfile, so tapping the label works too. The selected mark follows the
        // profile parameter, not the tap.
        Profile.values().forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onProfile(option) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = option == profile,
                    onClick = { onProfile(option) },
                    colors = RadioButtonDefaults.colors(selectedColor = Ff.accent, unselectedColor = Ff.line),
                )
                Spacer(Modifier.width(8.dp))
                MaterialText(SettingsStore.label(option), style = FfType.body)
            }
        }

        SectionHeading("Subtitles")
        // A radio button serves as a toggle: selected mirrors the boolean, and any tap on the row
        // inverts it through the callback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleSubtitles)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = showSubtitles,
                onClick = onToggleSubtitles,
                colors = RadioButtonDefaults.colors(selectedColor = Ff.accent, unselectedColor = Ff.line),
            )
            Spacer(Modifier.width(8.dp))
            MaterialText("Show subtitles on screen: ${if (showSubtitles) "On" else "Off"}", style = FfType.body)
        }

        SectionHeading("Episodes")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleAutoPlayNext)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = autoPlayNext,
                onClick = onToggleAutoPlayNext,
                colors = RadioButtonDefaults.colors(selectedColor = Ff.accent, unselectedColor = Ff.line),
            )
            Spacer(Modifier.width(8.dp))
            MaterialText(
                "Play the next episode automatically: ${if (autoPlayNext) "On" else "Off"}",
                style = FfType.body,
            )
        }
        MaterialText("When a show finishes", modifier = Modifier.padding(top = 12.dp), style = FfType.small)
        // Same pattern as the profile list: one row for each OnFinish constant, selected by
        // comparing it with the current onFinish value.
        OnFinish.values().forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onFinishChoice(option) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = option == onFinish,
                    onClick = { onFinishChoice(option) },
                    colors = RadioButtonDefaults.colors(selectedColor = Ff.accent, unselectedColor = Ff.line),
                )
                Spacer(Modifier.width(8.dp))
                MaterialText(onFinishLabel(option), style = FfType.body)
            }
        }
        // Shown only while saveError is non-null, in the accent color, right under the last
        // options a write can come from.
        saveError?.let { MaterialText(it, color = Ff.accent, style = FfType.small) }

        SectionHeading("Setup")
        SetupGuideEntry(isTouchDevice = true)

        // The tools section appears only when a diagnostics handler is passed.
        if (onDiagnostics != null) {
            SectionHeading("Tools")
            // A clickable text row rather than a Button, to match the other tappable rows on this
            // screen.
            MaterialText(
                "Diagnostics (compatibility probe)",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDiagnostics)
                    .padding(vertical = 12.dp),
                style = FfType.body,
            )
        }

        AppFooter(isTouchDevice = true, version = version)
    }
}

/**
 * The when is exhaustive over OnFinish with no else branch. A new constant will not compile until
 * it gets a label here, which both screens use.
 */
fun onFinishLabel(onFinish: OnFinish): String = when (onFinish) {
    OnFinish.RETURN_TO_STREMIO -> "Go back to Stremio"
    OnFinish.SUGGESTIONS -> "Suggest something else"
    OnFinish.NOTHING -> "Do nothing"
}

/**
 * True gives the phone-managed notice; false tells the user to activate the TV from a phone.
 */
private fun managedHint(isManagedRemotely: Boolean): String =
    if (isManagedRemotely) "Managed from your phone in GalviTo"
    else "Activate this TV from your phone to change the filter"

/**
 * The 24.dp top padding adds to the Column's 8.dp spacing, so sections stand apart more clearly
 * than the rows inside them.
 */
@Composable
private fun SectionHeading(text: String) {
    MaterialText(
        text,
        style = FfType.title,
        modifier = Modifier.padding(top = 24.dp, bottom = 2.dp),
    )
}
