/*
 * Describes each screen the paywall can show: loading, signed out, failed, offer list, purchase in
 * flight and done. PaywallReducer moves between these states.
 */
package com.galvito.account.ui.phone

import com.galvito.account.Offer

sealed interface PaywallState {
    object Loading : PaywallState
    object SignedOut : PaywallState
    object Purchased : PaywallState
    data class Failed(val message: String) : PaywallState
    /**
     * The offer list screen. Here error and message are banner texts, and restoreInProgress marks
     * a running restore.
     */
    data class Loaded(
        val offers: List<Offer>,
        val baseEntitlementActive: Boolean = false,
        val restoreInProgress: Boolean = false,
        val error: String? = null,
        val message: String? = null,
    ) : PaywallState

    /**
     * Keeps the offers so a failed purchase can return to Loaded.
     */
    data class Purchasing(
        val offers: List<Offer>,
        val baseEntitlementActive: Boolean,
        val offerId: String,
    ) : PaywallState
}
