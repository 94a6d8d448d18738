/*
 * Renders the account part of settings as either a phone card or a TV section, chosen by the
 * caller's flag. The entry composable initialises the account graph, collects the auth and
 * entitlement flows, and loads the household device list only while a user is signed in. Both
 * layouts get the same state, email, entitlement and device count, and their sign-out clears the
 * Google sign-in flow before signing out of accounts. Phone buttons open screens of an account
 * activity by class name with a screen extra, and a missing activity is ignored.
 */
package com.galvito.account.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.galvito.account.AccountGraph
import com.galvito.account.AccountState
import com.galvito.account.Entitlement
import com.galvito.account.HouseholdDevice
import com.galvito.account.ui.phone.ContinueWithGoogleButton
import com.galvito.account.ui.phone.GoogleSignInFlow
import com.galvito.account.ui.phone.GoogleSignInOutcome
import com.galvito.account.ui.tv.ActivationActivity
import com.galvito.ui.Ff
import com.galvito.ui.FfType
import com.galvito.ui.ffPrimaryButtonColors
import com.galvito.ui.ffQuietButtonColors

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Account controls. On touch devices this shows the phone card with sign-in;
 * on TV the user is pointed at the code activation flow instead.
 */
@Composable
fun AccountSettingsSection(isTouchDevice: Boolean) {
    val context = LocalContext.current
    // remember keyed on context runs init on first composition and again only if the context
    // changes, not on every recomposition.
    remember(context) { AccountGraph.init(context) }

    // collectAsState recomposes this section whenever either flow emits, so both layouts always
    // render the latest auth state and entitlement.
    val authState by AccountGraph.accounts.state.collectAsState()
    val entitlement by AccountGraph.entitlements.entitlement.collectAsState()

    // Devices are only loaded while signed in.
    val signedIn = authState as? AccountState.SignedIn
    var devices by remember { mutableStateOf<List<HouseholdDevice>>(emptyList()) }
    // Keyed on the uid, so the effect restarts on sign-in, sign-out or an account switch, and the
    // previous collection is cancelled before the new one starts.
    LaunchedEffect(signedIn?.uid) {
        if (signedIn == null) {
            devices = emptyList()
            // Clearing the list here stops the previous account's device count from lingering
            // after sign-out.
            return@LaunchedEffect
        }
        // If the read fails, the flow ends and devices keeps its last value: empty on a first
        // read, or the previous list after earlier emissions.
        AccountGraph.devices.devices()
            .catch { /* a failed read is just an unknown count */ }
            .collect { devices = it }
    }

    val scope = rememberCoroutineScope()

    if (isTouchDevice) {
        PhoneAccountCard(
            state = authState,
            email = signedIn?.email,
            entitlement = entitlement,
            deviceCount = devices.size,
            onSignOut = {
                scope.launch {
                    // Clears the Google flow state first, then signs out; both run in a scope tied
                    // to this composition, so leaving the screen cancels an unfinished sign-out.
                    GoogleSignInFlow.clear()
                    AccountGraph.accounts.signOut()
                }
            },
        )
    } else {
        // The TV layout has no Google button; onActivate starts ActivationActivity with an
        // explicit intent on this context.
        TvAccountSection(
            state = authState,
            email = signedIn?.email,
            entitlement = entitlement,
            deviceCount = devices.size,
            onActivate = {
                context.startActivity(Intent(context, ActivationActivity::class.java))
            },
            onSignOut = {
                scope.launch {
                    GoogleSignInFlow.clear()
                    AccountGraph.accounts.signOut()
                }
            },
        )
    }
}

@Composable
private fun PhoneAccountCard(
    state: AccountState,
    email: String?,
    entitlement: Entitlement,
    deviceCount: Int,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    // Read here only to show a failed Google sign-in under the signed-in branch.
    val googleOutcome by GoogleSignInFlow.state.collectAsState()

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(Ff.cardShape)
            .background(Ff.surface)
            .padding(Ff.cardPadding),
    ) {
        // Loading and SignedIn have their own branches; every other state falls to else and shows
        // the sign-in options.
        when (state) {
            is AccountState.Loading -> {
                Text("Your GalviTo account", style = FfType.title)
                Text("Checking your account…", style = FfType.bodyMuted)
            }

            is AccountState.SignedIn -> {
                Text(email ?: "Signed in", style = FfType.title)
                // The plan label uses the wall clock at composition time, so it only changes when
                // something else causes a recomposition.
                Text(
                    PlanStatusMapper.label(PlanStatusMapper.from(entitlement, System.currentTimeMillis())),
                    style = FfType.bodyMuted,
                )
                // A device limit exists only for an Active entitlement; any other kind passes
                // null, and deviceLine returning null means no device line is drawn.
                val declared = (entitlement as? Entitlement.Active)?.deviceLimit
                PlanStatusMapper.deviceLine(deviceCount, declared)?.let {
                    Text(it, style = FfType.small)
                }

                (googleOutcome as? GoogleSignInOutcome.Failed)?.let { failed ->
                    Spacer(Modifier.height(8.dp))
                    Text(failed.message, style = FfType.small.copy(color = Ff.error))
                    // The extra hint appears only when the failure reports a device limit, always
                    // under the failure message.
                    if (failed.deviceLimitReached) {
                        Text(
                            "Remove a device to use this one.",
                            style = FfType.small.copy(color = Ff.error),
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                // An Inactive entitlement changes which button stands out: "See plans" becomes the
                // primary button and "Link a TV" switches to quiet colours with ink text;
                // otherwise "Link a TV" is primary with onAccent text.
                val lapsed = entitlement is Entitlement.Inactive
                if (lapsed) {
                    Button(
                        onClick = { startAccountScreen(context, ACCOUNT_SCREEN_PAYWALL) },
                        shape = Ff.buttonShape,
                        colors = ffPrimaryButtonColors(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("See plans") }
                    Spacer(Modifier.height(4.dp))
                }
                Button(
                    onClick = { startAccountScreen(context, ACCOUNT_SCREEN_LINK) },
                    shape = Ff.buttonShape,
                    colors = if (lapsed) ffQuietButtonColors() else ffPrimaryButtonColors(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The text colour is set explicitly so it contrasts with the container colour
                    // chosen above.
                    Text(
                        "Link a TV",
                        style = FfType.button.copy(
                            color = if (lapsed) Ff.ink else Ff.onAccent,
                        ),
                    )
                }
                TextButton(
                    onClick = { startAccountScreen(context, ACCOUNT_SCREEN_DEVICES) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Your devices") }
                // Opens the same paywall screen as "See plans", but is shown whatever the
                // entitlement.
                TextButton(
                    onClick = { startAccountScreen(context, ACCOUNT_SCREEN_PAYWALL) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Subscription") }
                TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            }

            else -> {
                Text("Your GalviTo account", style = FfType.title)
                Text(
                    "One account for every TV and phone in the house. " +
                        "14-day free trial, then R250 a year.",
                    style = FfType.bodyMuted,
                )
                Spacer(Modifier.height(8.dp))
                // The callback does nothing; the card switches to the signed-in branch only when
                // authState emits.
                ContinueWithGoogleButton(onSignedIn = {})
                TextButton(
                    onClick = { startAccountScreen(context, ACCOUNT_SCREEN_SIGN_IN) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create account") }
                // clickable comes before padding, so the 10dp vertical padding is part of the
                // tappable area.
                Text(
                    "Already have an account? Sign in",
                    style = FfType.small,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Same screen as "Create account" above, since both pass ACCOUNT_SCREEN_SIGN_IN.
                            startAccountScreen(context, ACCOUNT_SCREEN_SIGN_IN)
                        }
                        .padding(vertical = 10.dp),
                )
            }
        }
    }
}

// Started by class name; the activity may be missing from the build, which
// startAccountScreen tolerates.
private const val ACCOUNT_ACTIVITY = "com.galvito.account.ui.phone.AccountActivity"

// Extra key read by the account activity to pick its screen.
private const val EXTRA_SCREEN = "screen"
/**
 * These values must match what the account activity reads from EXTRA_SCREEN.
 */
private const val ACCOUNT_SCREEN_LINK = "link"
private const val ACCOUNT_SCREEN_PAYWALL = "paywall"
private const val ACCOUNT_SCREEN_SIGN_IN = "signin"
private const val ACCOUNT_SCREEN_DEVICES = "devices"

/**
 * setClassName with this app's own package makes an explicit intent; only
 * ActivityNotFoundException is caught, so any other launch error still propagates.
 */
private fun startAccountScreen(context: Context, screen: String = ACCOUNT_SCREEN_SIGN_IN) {
    val intent = Intent()
        .setClassName(context.packageName, ACCOUNT_ACTIVITY)
        .putExtra(EXTRA_SCREEN, screen)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // The account screen is not present; there is nothing to do.
    }
}

/**
 * Emits its texts and button straight into the caller's layout without a container of its own, so
 * the caller decides how they are arranged.
 */
@Composable
private fun TvAccountSection(
    state: AccountState,
    email: String?,
    entitlement: Entitlement,
    deviceCount: Int,
    onActivate: () -> Unit,
    onSignOut: () -> Unit,
) {
    androidx.tv.material3.Text(
        text = "Account",
        style = FfType.title,
        modifier = Modifier.padding(top = 16.dp),
    )
    // Loading, SignedIn and every other state each map to a fixed status line, with "Signed in"
    // used when the email is null.
    androidx.tv.material3.Text(
        text = when (state) {
            is AccountState.Loading -> "Checking…"
            is AccountState.SignedIn -> email ?: "Signed in"
            else -> "Not signed in"
        },
        style = FfType.body,
    )

    // On TV a signed-in user sees only the plan, the device line and sign-out; there are no
    // paywall, link or device-list buttons.
    if (state is AccountState.SignedIn) {
        androidx.tv.material3.Text(
            PlanStatusMapper.label(PlanStatusMapper.from(entitlement, System.currentTimeMillis())),
            style = FfType.bodyMuted,
        )
        PlanStatusMapper.deviceLine(deviceCount, (entitlement as? Entitlement.Active)?.deviceLimit)
            ?.let { androidx.tv.material3.Text(it, style = FfType.small) }
        // Inside the TV button, the unqualified Text resolves to the imported material3 Text.
        androidx.tv.material3.Button(onClick = onSignOut) { Text("Sign out") }
    } else {
        // The else branch also covers Loading, so the activation prompt and button show while the
        // account is still being checked.
        androidx.tv.material3.Text(
            "Activate this TV from your phone - it never needs a password.",
            style = FfType.bodyMuted,
        )
        androidx.tv.material3.Button(onClick = onActivate) { Text("Activate this TV") }
    }
}
