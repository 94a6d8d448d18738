/*
 * Sign-in and create-account UI for the phone app. SignInScreen builds one SignInPresenter from
 * the account, device and entitlement repositories, the device kind and name, and a
 * composition-bound coroutine scope. It collects the presenter's state flow and passes that state
 * and the presenter's methods to SignInContent, which only draws. Content switches between sign-in
 * and create-account on state.mode. Typing into either field moves the primary style from the
 * Google button to the email button, and the loading spinner appears only in whichever of the two
 * is primary.
 */
package com.galvito.account.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galvito.account.AccountGraph
import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import com.galvito.ui.Ff
import com.galvito.ui.FfTheme
import com.galvito.ui.FfType
import com.galvito.ui.ffPrimaryButtonColors
import com.galvito.ui.ffQuietButtonColors
import com.galvito.ui.footer.findActivity

/**
 * Account sign-in (and create-account) for the phone app.
 *
 * Renders only; all sign-in state lives in the [SignInPresenter] remembered here.
 */
@Composable
fun SignInScreen(
    accountRepository: AccountRepository = AccountGraph.accounts,
    deviceRepository: DeviceRepository = AccountGraph.devices,
    entitlementRepository: EntitlementRepository = AccountGraph.entitlements,
    onSignedIn: () -> Unit,
    onManageDevices: () -> Unit,
) {
    val context = LocalContext.current
    // Device kind and name are computed once, on first composition, and reused for the presenter
    // below.
    val kind = remember { AccountGraph.deviceKind(context) }
    val deviceName = remember { AccountGraph.deviceName() }
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the presenter keeps the repositories, scope and onSignedIn it
    // was given on first composition. Later recompositions with different arguments reuse the same
    // instance. The scope from rememberCoroutineScope is cancelled when this composable leaves
    // composition, which ends any work the presenter launched in it.
    val presenter = remember {
        SignInPresenter(
            accountRepository,
            deviceRepository,
            kind,
            deviceName,
            scope,
            onSignedIn,
            entitlementRepository,
        )
    }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made in the background are drawn on return.
    val state by presenter.state.collectAsStateWithLifecycle()

    // Google sign-in needs an Activity; if findActivity returns null for this context, the tap
    // does nothing.
    SignInContent(
        state = state,
        onEmailChanged = presenter::onEmailChanged,
        onPasswordChanged = presenter::onPasswordChanged,
        onToggleMode = presenter::onToggleMode,
        onSubmit = presenter::onSubmit,
        onGoogleSignIn = {
            context.findActivity()?.let(presenter::onGoogleSignIn)
        },
        onForgotPassword = presenter::onForgotPassword,
        onManageDevices = onManageDevices,
    )
}

@Composable
private fun SignInContent(
    state: SignInUiState,
    onEmailChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onToggleMode: () -> Unit,
    onSubmit: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onForgotPassword: () -> Unit,
    onManageDevices: () -> Unit,
) {
    // Picks both the wording and which extra controls appear: the password hint in create mode,
    // and the forgot-password link in sign-in mode.
    val creating = state.mode is SignInMode.CreateAccount
    // Once anything is typed into the form, the email button becomes the primary action
    // and the Google button drops to the quiet style.
    val emailIsPrimary = state.email.isNotBlank() || state.password.isNotBlank()

    // Insets padding comes before verticalScroll, so the scrollable area stays clear of system
    // bars. The inner padding comes after it, so the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ff.ground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Title and subtitle follow the mode only; they do not depend on what has been typed.
        Text(
            text = if (creating) "Create your account" else "Sign in",
            style = FfType.display,
        )
        Text(
            text = if (creating) "One account covers every TV and phone in the house."
                else "Use the account this household already has.",
            style = FfType.bodyMuted,
        )

        Spacer(Modifier.height(14.dp))

        // Google sign-in is the top option.
        Button(
            onClick = onGoogleSignIn,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading,
            shape = Ff.buttonShape,
            colors = if (emailIsPrimary) ffQuietButtonColors() else ffPrimaryButtonColors(),
        ) {
            // Shows the spinner only when loading and Google is primary. For example, with both
            // fields empty and isLoading true, this button spins while the email button keeps its
            // label. Both buttons are disabled while loading either way.
            if (state.isLoading && !emailIsPrimary) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Ff.onAccent)
            } else {
                // Text colour is set by hand to match the swapped button colours: ink on the quiet
                // style, onAccent on the primary style.
                Text(
                    "Continue with Google",
                    style = FfType.button.copy(color = if (emailIsPrimary) Ff.ink else Ff.onAccent),
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(
            text = "Or use an email address",
            style = FfType.small,
        )

        // Email keyboard with capitalization off, so the address is not auto-capitalised. Each
        // keystroke goes straight to the presenter, and the field shows state.email back.
        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChanged,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Email") },
            shape = Ff.buttonShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Ff.ink,
                unfocusedTextColor = Ff.ink,
                cursorColor = Ff.accent,
                focusedBorderColor = Ff.accent,
                unfocusedBorderColor = Ff.line,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
            ),
        )
        // Masked with PasswordVisualTransformation; the unmasked value is still what the presenter
        // receives and stores in state.password.
        OutlinedTextField(
            value = state.password,
            onValueChange = onPasswordChanged,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            shape = Ff.buttonShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Ff.ink,
                unfocusedTextColor = Ff.ink,
                cursorColor = Ff.accent,
                focusedBorderColor = Ff.accent,
                unfocusedBorderColor = Ff.line,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
            ),
        )
        // This is only a hint. Nothing here checks the password length; any enforcement is left to
        // the presenter.
        if (creating) {
            Text(
                text = "At least 6 characters.",
                style = FfType.small,
            )
        }

        // Error and info are independent nullable messages; both show if both are set, and a null
        // one takes no space.
        state.error?.let {
            Text(
                text = it,
                style = FfType.small.copy(color = Ff.error),
            )
        }

        state.info?.let {
            Text(
                text = it,
                style = FfType.small.copy(color = Ff.accent),
            )
        }

        // Shown only when the presenter reports the device limit. The tap goes to the caller's
        // onManageDevices, not through the presenter.
        if (state.deviceLimitReached) {
            TextButton(
                onClick = onManageDevices,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Manage devices") }
        }

        // Colours mirror the Google button: primary once emailIsPrimary, quiet otherwise.
        // Submission and any validation happen in presenter.onSubmit.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            enabled = !state.isLoading,
            shape = Ff.buttonShape,
            colors = if (emailIsPrimary) ffPrimaryButtonColors() else ffQuietButtonColors(),
        ) {
            // Spinner only when loading and the email button is primary, so exactly one of the two
            // buttons spins during a load.
            if (state.isLoading && emailIsPrimary) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Ff.onAccent)
            } else {
                Text(
                    text = if (creating) "Create account" else "Sign in",
                    style = FfType.button.copy(color = if (emailIsPrimary) Ff.onAccent else Ff.ink),
                )
            }
        }

        // Unlike the two main buttons, this toggle has no enabled flag, so it stays clickable
        // while loading.
        TextButton(
            onClick = onToggleMode,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = if (creating) "Already have an account? Sign in" else "New here? Create an account",
                style = FfType.small,
            )
        }

        // The reset link is offered only in sign-in mode.
        if (!creating) {
            TextButton(
                onClick = onForgotPassword,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Forgot password?") }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Preview at a 380 by 800 dp phone size, drawn inside FfTheme so the Ff colours and type apply.
 */
@Preview(showBackground = true, widthDp = 380, heightDp = 800)
@Composable
private fun SignInScreenPreview() {
    // Uses a default SignInUiState and no-op callbacks, so it shows the empty sign-in form with no
    // presenter or repositories.
    FfTheme { SignInContent(SignInUiState(), {}, {}, {}, {}, {}, {}, {}) }
}
