package com.galvito.account.ui.phone

import com.galvito.account.AccountState
import com.galvito.account.Entitlement
import com.galvito.account.Offer

/**
 * Each flow pairs a Started event with a Finished event that carries a Result.
 */
sealed interface PaywallEvent {
    /** Plan cards load. */
    object LoadStarted : PaywallEvent
    data class LoadFinished(val result: Result<List<Offer>>) : PaywallEvent

    /** A purchase flow starts for a specific offer. */
    data class PurchaseStarted(val offerId: String) : PaywallEvent
    /**
     * The offerId repeats here so a finish can be matched to the purchase that started it.
     */
    data class PurchaseFinished(val offerId: String, val result: Result<Unit>) : PaywallEvent

    /** Restore button pressed. */
    object RestoreStarted : PaywallEvent
    data class RestoreFinished(val result: Result<Unit>) : PaywallEvent

    /** Entitlement changed. */
    data class EntitlementChanged(val entitlement: Entitlement) : PaywallEvent

    /** Account/session state changed. */
    data class AccountChanged(val account: AccountState) : PaywallEvent
}
