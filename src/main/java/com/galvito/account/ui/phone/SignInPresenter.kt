/*
 * Runs the phone sign-in screen. Each UI callback becomes a SignInEvent, and SignInReducer.reduce
 * folds that event into a StateFlow the screen observes. Network calls run in the supplied scope
 * and report back through more events. The email path signs up or signs in, then registers this
 * device and refreshes entitlements when a repository is given. onSignedIn is called only after a
 * successful result has been dispatched.
 */
package com.galvito.account.ui.phone

import android.app.Activity

import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Holds the sign-in form state and runs the sign-in actions. */
class SignInPresenter(
    private val accountRepository: AccountRepository,
    private val deviceRepository: DeviceRepository,
    private val deviceKind: String,
    private val deviceName: String,
    private val scope: CoroutineScope,
    private val onSignedIn: () -> Unit,
    private val entitlementRepository: EntitlementRepository? = null,
) {
    /**
     * Only dispatch writes this flow, so every state change passes through the reducer.
     */
    private val _state = MutableStateFlow(SignInUiState())
    val state: StateFlow<SignInUiState> = _state.asStateFlow()

    private fun dispatch(event: SignInEvent) {
        // update retries its compare-and-set until it succeeds, so events from the UI and from
        // coroutines are not lost when they overlap.
        _state.update { SignInReducer.reduce(it, event) }
    }

    fun onEmailChanged(value: String) = dispatch(SignInEvent.EmailChanged(value))
    fun onPasswordChanged(value: String) = dispatch(SignInEvent.PasswordChanged(value))
    fun onToggleMode() = dispatch(SignInEvent.ToggleMode)

    fun onSubmit() {
        // The state is read once, so the request uses the mode and credentials from the moment of
        // the tap even if the user edits the form while it runs.
        val snapshot = _state.value
        val email = snapshot.email
        val password = snapshot.password
        if (email.isBlank() || password.isBlank()) {
            // This goes through SubmitFinished so the reducer clears isLoading and shows the
            // message. No request is sent.
            dispatch(SignInEvent.SubmitFinished(Result.failure(
                IllegalArgumentException("Enter your email and password")
            )))
            return
        }
        dispatch(SignInEvent.SubmitStarted)
        scope.launch {
            // CreateAccount mode calls signUp; any other mode calls signIn.
            val authResult = if (snapshot.mode is SignInMode.CreateAccount) {
                accountRepository.signUp(email, password)
            } else {
                accountRepository.signIn(email, password)
            }
            // If auth fails, the auth error is shown and device registration is not attempted.
            if (authResult.isFailure) {
                dispatch(SignInEvent.SubmitFinished(authResult))
                return@launch
            }
            // Signed in — make sure this phone is registered, then we are done.
            val registered = deviceRepository.registerThisDevice(deviceKind, deviceName)
            // As on the Google path, a failed entitlement refresh does not fail the sign-in.
            if (registered.isSuccess) runCatching { entitlementRepository?.refresh() }
            // The reported outcome is the registration result, so a registration failure lands in
            // the reducer's registerDevice error handling even though the user's credentials were
            // accepted.
            dispatch(SignInEvent.SubmitFinished(registered))
            // The finished event is dispatched before navigating, so isLoading is already cleared.
            if (registered.isSuccess) onSignedIn()
        }
    }

    fun onGoogleSignIn(activity: Activity) {
        dispatch(SignInEvent.GoogleStarted)
        scope.launch {
            val googleResult = signInWithGoogleAndRegister(
                activity = activity,
                accounts = accountRepository,
                devices = deviceRepository,
                entitlements = entitlementRepository,
                deviceKind = deviceKind,
                deviceName = deviceName,
            )
            dispatch(SignInEvent.GoogleFinished(googleResult))
            // As on the email path, the result is dispatched first and onSignedIn runs only on
            // success.
            if (googleResult.isSuccess) onSignedIn()
        }
    }

    fun onForgotPassword() {
        // Only the email is checked; the password field plays no part in a reset.
        val email = _state.value.email
        if (email.isBlank()) {
            dispatch(SignInEvent.PasswordResetFinished(Result.failure(
                IllegalArgumentException("Enter your email first")
            )))
            return
        }
        // This reuses SubmitStarted to show progress, and PasswordResetFinished clears
        // isLoading.
        dispatch(SignInEvent.SubmitStarted)
        scope.launch {
            dispatch(SignInEvent.PasswordResetFinished(accountRepository.sendPasswordReset(email)))
        }
    }
}
