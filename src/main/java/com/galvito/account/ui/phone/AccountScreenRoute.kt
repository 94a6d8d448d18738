package com.galvito.account.ui.phone

/** The screens of the phone account flow. */
sealed interface AccountScreenRoute {
    /** Sign-in screen. */
    object SignIn : AccountScreenRoute

    /** Paywall screen. */
    object Paywall : AccountScreenRoute

    /**
     * The TV link-code screen. [prefilledCode] comes from an App Link's `code` param, empty otherwise.
     */
    data class Link(val prefilledCode: String) : AccountScreenRoute

    /** The current account's devices list. */
    object Devices : AccountScreenRoute
}
