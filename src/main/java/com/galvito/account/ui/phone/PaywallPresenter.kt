package com.galvito.account.ui.phone

import android.app.Activity
import com.galvito.account.AccountRepository
import com.galvito.account.AccountState
import com.galvito.account.EntitlementRepository
import com.galvito.account.Offer
import com.galvito.account.PurchaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the paywall state and mediates between the repositories and the UI.
 */
class PaywallPresenter(
    private val purchaseRepository: PurchaseRepository,
    private val entitlementRepository: EntitlementRepository,
    accountRepository: AccountRepository,
    private val scope: CoroutineScope,
) {
    /** The signed-in uid the presenter already loaded for; null = not loaded. */
    private var loadedForUid: String? = null

    /**
     * Stays Loading until the account flow emits.
     */
    private val _state = MutableStateFlow<PaywallState>(PaywallState.Loading)
    val state: StateFlow<PaywallState> = _state.asStateFlow()

    init {
        // Load the paywall once per signed-in uid; on sign-out the uid is
        // cleared so the next sign-in loads again.
        scope.launch {
            accountRepository.state.collect { account ->
                dispatch(PaywallEvent.AccountChanged(account))
                val uid = (account as? AccountState.SignedIn)?.uid
                when {
                    uid == null -> loadedForUid = null
                    // A later SignedIn emission for the same uid, such as one with other fields
                    // changed, does not reload.
                    uid == loadedForUid -> Unit // already loaded for this account
                    else -> {
                        loadedForUid = uid
                        load()
                    }
                }
            }
        }
        // Mirror entitlement changes into state.
        scope.launch {
            entitlementRepository.entitlement.collect { ent ->
                dispatch(PaywallEvent.EntitlementChanged(ent))
            }
        }
    }

    // Each mutation goes through PaywallReducer.

    private fun dispatch(event: PaywallEvent) {
        // update reruns the reducer if another coroutine changed the state in between, so no event
        // is lost when several coroutines dispatch concurrently. Because of this, reduce may run
        // more than once per event.
        _state.update { PaywallReducer.reduce(it, event) }
    }

    /** Fetch offerings and update state. */
    private fun load() {
        dispatch(PaywallEvent.LoadStarted)
        scope.launch {
            val result = purchaseRepository.offerings()
            dispatch(PaywallEvent.LoadFinished(result))
            // Replays the current entitlement after LoadFinished, so the reducer sees it after the
            // load result as well as before.
            dispatch(PaywallEvent.EntitlementChanged(entitlementRepository.entitlement.value))
        }
    }

    /** Re-attempt loading. */
    fun onRetry() = load()

    /** Launch the purchase flow for [offer]. */
    fun onPurchase(activity: Activity, offer: Offer) {
        dispatch(PaywallEvent.PurchaseStarted(offer.id))
        scope.launch {
            val offerId = offer.id
            val result = purchaseRepository.purchase(activity, offer)
            dispatch(PaywallEvent.PurchaseFinished(offerId, result))
            // Refresh entitlement regardless of result; failures are ignored.
            runCatching { entitlementRepository.refresh() }
        }
    }

    /** Restore previous purchases and update entitlement. */
    fun onRestore() {
        dispatch(PaywallEvent.RestoreStarted)
        scope.launch {
            val result = purchaseRepository.restore()
            dispatch(PaywallEvent.RestoreFinished(result))
            runCatching { entitlementRepository.refresh() }
        }
    }
}
