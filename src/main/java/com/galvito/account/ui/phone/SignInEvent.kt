/*
 * Lists the inputs a sign-in screen receives: field edits, a mode toggle, and start and finish
 * signals for submit, Google sign-in and password reset. Each finish carries a Result whose
 * failure holds the error.
 */
package com.galvito.account.ui.phone

sealed interface SignInEvent {
    data class EmailChanged(val value: String) : SignInEvent
    data class PasswordChanged(val value: String) : SignInEvent
    object ToggleMode : SignInEvent
    object SubmitStarted : SignInEvent
    data class PasswordResetFinished(val result: Result<Unit>) : SignInEvent
    object GoogleStarted : SignInEvent
    data class SubmitFinished(val result: Result<Unit>) : SignInEvent
    data class GoogleFinished(val result: Result<Unit>) : SignInEvent
}
