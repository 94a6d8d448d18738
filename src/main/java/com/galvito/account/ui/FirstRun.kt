package com.galvito.account.ui

import com.galvito.account.AccountState

/**
 * Whether to show the welcome screen on first launch.
 *
 * It is shown only on a phone, only until it has been seen, and only while
 * the person is signed out.
 */
object FirstRun {
    /**
     * All three must hold, so a TV, a repeat visit or any account state other than signed out
     * skips the welcome.
     */
    fun shouldShowWelcome(
        isTouchDevice: Boolean,
        welcomeSeen: Boolean,
        account: AccountState,
    ): Boolean = isTouchDevice && !welcomeSeen && account is AccountState.SignedOut
}
