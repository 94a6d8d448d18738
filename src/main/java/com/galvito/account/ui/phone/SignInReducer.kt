/*
 * Computes the next sign-in UI state as a pure function of the current state and one event,
 * returning a copy and never mutating anything. Events that start work set isLoading and clear
 * error, info and the device-limit flag. Events that finish work clear isLoading and turn any
 * failure into display text. Editing a field clears only the error.
 */
package com.galvito.account.ui.phone

object SignInReducer {
    fun reduce(state: SignInUiState, event: SignInEvent): SignInUiState = when (event) {
        is SignInEvent.EmailChanged -> state.copy(email = event.value, error = null)
        is SignInEvent.PasswordChanged -> state.copy(password = event.value, error = null)
        // Switching mode keeps the typed email and password but drops any message left over from
        // the other mode.
        SignInEvent.ToggleMode -> state.copy(
            mode = if (state.mode is SignInMode.SignIn) SignInMode.CreateAccount else SignInMode.SignIn,
            error = null,
            deviceLimitReached = false,
            info = null,
        )

        // Email submit, password reset and Google sign-in all share this loading state.
        SignInEvent.SubmitStarted, SignInEvent.GoogleStarted -> state.copy(
            isLoading = true,
            error = null,
            deviceLimitReached = false,
            info = null,
        )
        is SignInEvent.SubmitFinished -> {
            // This is null on success, which clears error.
            val error = event.result.exceptionOrNull()
            // A callable error's own text takes priority; humanError is used only when none is
            // produced.
            val callableError = error?.toCallableErrorMessageOrNull("registerDevice")
            // The device-limit flag is set when the callable action is ManageDevices or the raw
            // message matches isDeviceLimitMessage. Info is left untouched here.
            state.copy(
                isLoading = false,
                error = callableError?.text ?: error?.message?.let { humanError(it) },
                deviceLimitReached = callableError?.action == CallableErrorAction.ManageDevices ||
                    isDeviceLimitMessage(error?.message),
            )
        }

        is SignInEvent.GoogleFinished -> state.copy(
            isLoading = false,
            error = if (event.result.isFailure) {
                // Google failures go through googleSignInError instead of humanError, and the
                // device-limit flag comes from the message alone.
                googleSignInError(event.result.exceptionOrNull())
            } else {
                null
            },
            deviceLimitReached = isDeviceLimitMessage(event.result.exceptionOrNull()?.message),
        )

        is SignInEvent.PasswordResetFinished -> state.copy(
            isLoading = false,
            error = event.result.exceptionOrNull()?.message?.let { humanError(it) },
            info = if (event.result.isSuccess) "Check your email for the reset link." else null,
        )
    }

    /** Maps raw sign-in failure messages to plain-English errors. */
    fun humanError(raw: String): String {
        // The first branch that matches wins, and matching ignores case. For example,
        // "WEAK_PASSWORD: at least 6 characters" gives the password-length text. Unrecognised
        // messages are returned unchanged.
        return when {
            // A weak-password message also says "password is invalid", so this branch comes first.
            raw.contains("at least 6 characters", ignoreCase = true) ||
                raw.contains("WEAK_PASSWORD", ignoreCase = true) ->
                "Pick a password of at least 6 characters."
            raw.contains("password is invalid", ignoreCase = true) ||
                raw.contains("INVALID_LOGIN_CREDENTIALS", ignoreCase = true) ->
                "That password is wrong. Try again or reset it."
            raw.contains("no user record", ignoreCase = true) ||
                raw.contains("USER_NOT_FOUND", ignoreCase = true) ->
                "No account uses that email. Create one instead?"
            raw.contains("email address is already in use", ignoreCase = true) ->
                "That email already has an account. Sign in instead."
            raw.contains("badly formatted", ignoreCase = true) ->
                "That email address does not look right."
            raw.contains("network error", ignoreCase = true) ->
                "No connection. Check the phone's internet and try again."
            else -> raw
        }
    }
}
