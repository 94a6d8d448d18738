/*
 * Gives the phone UI its Google sign-in path. A suspend helper chains Google sign-in, device
 * registration and an optional entitlement refresh, and stops at the first hard failure. A mapper
 * turns a failure into user-facing text. A composable button starts a run through
 * GoogleSignInFlow. It renders the flow's shared state as an error line, a spinner and a disabled
 * button while busy, and calls onSignedIn only after a successful run.
 */
package com.galvito.account.ui.phone

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galvito.account.AccountGraph
import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import com.galvito.ui.Ff
import com.galvito.ui.FfType
import com.galvito.ui.ffPrimaryButtonColors
import com.galvito.ui.footer.findActivity
import kotlinx.coroutines.launch

/**
 * Signs in with Google on this phone, then registers the phone as a device.
 */
suspend fun signInWithGoogleAndRegister(
    activity: Activity,
    accounts: AccountRepository,
    devices: DeviceRepository,
    entitlements: EntitlementRepository?,
    deviceKind: String,
    deviceName: String,
): Result<Unit> {
    // Returning early here means registration is attempted only after sign-in has succeeded.
    accounts.signInWithGoogle(activity).getOrElse { return Result.failure(it) }
    // A registration failure fails the whole call, but nothing here undoes the sign-in that
    // already succeeded.
    devices.registerThisDevice(deviceKind, deviceName).getOrElse { return Result.failure(it) }
    // A failed entitlement refresh does not fail the sign-in.
    runCatching { entitlements?.refresh() }
    return Result.success(Unit)
}

/** Human-readable error for a failed sign-in attempt. */
fun googleSignInError(throwable: Throwable?): String {
    // A null throwable or a null message becomes an empty string, so both are handled like an
    // empty message and can reach the blank branch below.
    val message = throwable?.message.orEmpty()
    return when {
        // The first matching branch wins. A message that passes isDeviceLimitMessage shows the
        // device-limit text even if it also contains "cancel". For example, "User cancelled" maps
        // to "Sign-in was cancelled." only when isDeviceLimitMessage rejects it.
        isDeviceLimitMessage(message) ->
            "This household is already using all of its devices."
        message.contains("cancel", ignoreCase = true) ->
            "Sign-in was cancelled."
        // The checks ignore case, so both "No credential available" and "NoCredentialException"
        // give the no-account text.
        message.contains("no credential", ignoreCase = true) ||
            message.contains("NoCredential", ignoreCase = true) ->
            "No Google account is available on this phone. Use email instead."
        // An empty or whitespace-only message gets the generic retry text. Any other unmatched
        // message is shown verbatim.
        message.isBlank() -> "Google sign-in did not finish. Try again."
        else -> message
    }
}

/**
 * "Continue with Google": signs in, registers this phone as a device and
 * calls [onSignedIn] once both have succeeded.
 */
@Composable
fun ContinueWithGoogleButton(
    onSignedIn: () -> Unit,
    modifier: Modifier = Modifier,
    accountRepository: AccountRepository = AccountGraph.accounts,
    deviceRepository: DeviceRepository = AccountGraph.devices,
    entitlementRepository: EntitlementRepository = AccountGraph.entitlements,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // deviceKind is recomputed only when the context changes, while deviceName is computed once
    // for as long as this call stays composed.
    val deviceKind = remember(context) { AccountGraph.deviceKind(context) }
    val deviceName = remember { AccountGraph.deviceName() }

    // The flow is global, so every caller of this button shares one live
    // outcome.
    val outcome by GoogleSignInFlow.state.collectAsState()
    // This one flag both disables the button and swaps its label for a spinner.
    val busy = outcome is GoogleSignInOutcome.Busy

    Column(modifier = modifier.fillMaxWidth()) {
        val failed = outcome as? GoogleSignInOutcome.Failed
        if (failed != null) {
            Text(
                text = failed.message,
                style = FfType.small.copy(color = Ff.error),
            )
            Spacer(Modifier.height(8.dp))
        }
        Button(
            onClick = {
                val activity = context.findActivity() ?: return@Button
                scope.launch {
                    // The run uses the composition's scope, so it is cancelled, and onSignedIn is
                    // skipped, if the button leaves composition before the run ends.
                    val result = GoogleSignInFlow.run(
                        activity,
                        accountRepository,
                        deviceRepository,
                        entitlementRepository,
                        deviceKind,
                        deviceName,
                    )
                    // A failure is not handled here. Any error text comes from a Failed state in
                    // GoogleSignInFlow.state.
                    if (result.isSuccess) onSignedIn()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = Ff.buttonShape,
            colors = ffPrimaryButtonColors(),
        ) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Ff.onAccent,
                )
            } else {
                Text(
                    text = "Continue with Google",
                    style = FfType.button.copy(color = Ff.onAccent),
                )
            }
        }
    }
}
