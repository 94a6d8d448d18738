package com.galvito.account.ui.phone

/**
 * What an inline remediation hint for a callable error can lead to on the phone.
 */
sealed interface CallableErrorAction {
    /** No action worth offering, the inline message is enough. */
    object None : CallableErrorAction

    /** Offer signing in. */
    object SignIn : CallableErrorAction

    /** Offer managing devices. */
    object ManageDevices : CallableErrorAction
}
