/*
 * Computes the next paywall screen state from the current state and one event, without side
 * effects. Account, load, entitlement, purchase and restore events each map to a PaywallState. An
 * event that does not fit the current state, such as a purchase result arriving outside
 * Purchasing, returns the state unchanged. A PurchaseFailure.SignedOut during load or purchase
 * sends the screen to SignedOut, while other failures become text from PaywallErrors.
 */
package com.galvito.account.ui.phone

import com.galvito.account.AccountState
import com.galvito.account.Entitlement
import com.galvito.account.Offer
import com.galvito.account.PurchaseFailure

internal object PaywallReducer {
    /**
     * Callers pass each event through here and keep the returned value. The data-class branches
     * use copy, so the passed state is never changed.
     */
    fun reduce(state: PaywallState, event: PaywallEvent): PaywallState = when (event) {
        is PaywallEvent.AccountChanged -> when (event.account) {
            is AccountState.SignedOut -> PaywallState.SignedOut
            else -> if (state is PaywallState.SignedOut) PaywallState.Loading else state
        }
        // Goes to Loading from any state, dropping the shown offers and any purchase in flight.
        PaywallEvent.LoadStarted -> PaywallState.Loading
        is PaywallEvent.LoadFinished -> event.result.fold(
            onSuccess = { offers ->
                PaywallState.Loaded(
                    offers = offers,
                    baseEntitlementActive = state.baseActive,
                )
            },
            onFailure = { error ->
                when (error) {
                    is PurchaseFailure.SignedOut -> PaywallState.SignedOut
                    else -> PaywallState.Failed(PaywallErrors.loadMessage(error))
                }
            },
        )
        is PaywallEvent.EntitlementChanged -> {
            // Only Active counts as owning the base plan, so any other entitlement clears the
            // flag.
            val baseActive = event.entitlement is Entitlement.Active
            // Only the states that hold offers carry the flag; any other state stays as it is.
            when (state) {
                is PaywallState.Loaded -> state.copy(baseEntitlementActive = baseActive)
                is PaywallState.Purchasing -> state.copy(baseEntitlementActive = baseActive)
                else -> state
            }
        }
        is PaywallEvent.PurchaseStarted -> when (state) {
            is PaywallState.Loaded -> PaywallState.Purchasing(
                offers = state.offers,
                baseEntitlementActive = state.baseEntitlementActive,
                offerId = event.offerId,
            )
            else -> state
        }
        is PaywallEvent.PurchaseFinished -> when (state) {
            is PaywallState.Purchasing -> event.result.fold(
                onSuccess = {
                    val purchasedAdd = state.offers
                        .firstOrNull { it.id == event.offerId }
                        ?.isAddOn == true
                    if (purchasedAdd) {
                        // An add-on purchase keeps the offer list open with a confirmation. If the
                        // offerId is not in offers, or isAddOn is false or null, the result is
                        // Purchased instead.
                        PaywallState.Loaded(
                            offers = state.offers,
                            baseEntitlementActive = state.baseEntitlementActive,
                            message = "Device added",
                        )
                    } else {
                        // Any purchase other than an add-on ends the paywall flow.
                        PaywallState.Purchased
                    }
                },
                onFailure = { error ->
                    if (error is PurchaseFailure.SignedOut) {
                        PaywallState.SignedOut
                    } else {
                        // Other failures return to the same offers with an error so the user can
                        // retry. The restoreInProgress and message fields fall back to their
                        // defaults.
                        PaywallState.Loaded(
                            offers = state.offers,
                            baseEntitlementActive = state.baseEntitlementActive,
                            error = PaywallErrors.messageFor(error),
                        )
                    }
                },
            )
            else -> state
        }
        // Clears any earlier banner so only the outcome of this restore is shown.
        PaywallEvent.RestoreStarted -> when (state) {
            is PaywallState.Loaded -> state.copy(restoreInProgress = true, error = null, message = null)
            else -> state
        }
        is PaywallEvent.RestoreFinished -> when (state) {
            is PaywallState.Loaded -> {
                // Exactly one of error and message is non-null: success gives the restored message
                // and a null error, failure gives text from messageFor and a null message.
                val error = event.result.exceptionOrNull()?.let(PaywallErrors::messageFor)
                val message = if (event.result.isSuccess) "Purchases restored" else null
                state.copy(restoreInProgress = false, error = error, message = message)
            }
            else -> state
        }
    }
}
