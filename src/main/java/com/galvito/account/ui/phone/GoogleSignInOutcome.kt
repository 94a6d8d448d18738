package com.galvito.account.ui.phone

/**
 * Outcome of an in-progress or most-recent "Sign in with Google" attempt,
 * as held by [GoogleSignInFlow.state].
 */
sealed interface GoogleSignInOutcome {
    /** No attempt has run yet, or the last one finished cleanly (see [GoogleSignInFlow.outcomeFor]). */
    object Idle : GoogleSignInOutcome

    /** An attempt is in flight. */
    object Busy : GoogleSignInOutcome

    /**
     * The most recent attempt failed. [deviceLimitReached] is set when the
     * error message reports the device limit — see [isDeviceLimitMessage].
     */
    data class Failed(val message: String, val deviceLimitReached: Boolean) : GoogleSignInOutcome
}
