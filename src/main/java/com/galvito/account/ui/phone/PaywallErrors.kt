/*
 * Turns purchase and offerings failures into display text in two steps: messageFor classifies the
 * throwable with PurchaseFailure.from, and store failures are then refined by their error code in
 * messageForCode. A null result means nothing is shown, which happens for a null throwable, a null
 * classification or a cancelled purchase; loadMessage replaces that null with GENERIC.
 */
package com.galvito.account.ui.phone

import com.galvito.account.PurchaseFailure
import com.revenuecat.purchases.PurchasesErrorCode

/** Maps purchase/offerings failures to calm, readable messages. Pure — no UI. */
object PaywallErrors {

    const val SIGN_IN = "Sign in to start your free trial."
    const val UNAVAILABLE = "Plans are not available on this device right now."
    const val ALREADY_OWNED = "You already have this subscription. Tap Restore purchases."
    const val NETWORK = "Could not reach Google Play. Check your connection and try again."
    const val GENERIC = "Something went wrong. Try again."

    /** User-initiated cancellation returns null (the UI stays quiet). */
    fun messageFor(throwable: Throwable?): String? {
        val failure = throwable?.let { PurchaseFailure.from(it) } ?: return null
        return when (failure) {
            is PurchaseFailure.SignedOut -> SIGN_IN
            is PurchaseFailure.NotConfigured -> UNAVAILABLE
            is PurchaseFailure.Store -> messageForCode(failure.code)
            is PurchaseFailure.Unexpected -> GENERIC
        }
    }

    fun messageForCode(code: PurchasesErrorCode): String? = when (code) {
        // Because cancellation maps to null, loadMessage shows GENERIC for a cancelled store
        // failure rather than staying silent.
        PurchasesErrorCode.PurchaseCancelledError -> null
        PurchasesErrorCode.ProductAlreadyPurchasedError -> ALREADY_OWNED
        // Network and store problems share one message about connecting to Google Play.
        PurchasesErrorCode.NetworkError,
            PurchasesErrorCode.StoreProblemError,
        -> NETWORK
        PurchasesErrorCode.ProductNotAvailableForPurchaseError,
            PurchasesErrorCode.ConfigurationError,
        -> UNAVAILABLE
        else -> GENERIC
    }

    fun loadMessage(throwable: Throwable?): String = messageFor(throwable) ?: GENERIC
}
