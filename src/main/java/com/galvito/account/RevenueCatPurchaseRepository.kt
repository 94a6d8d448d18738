/*
 * Wraps the RevenueCat SDK to list purchasable offers, start a purchase and restore past
 * purchases. Each public method runs its body inside runCatching and passes the result through
 * typed, which logs any failure and converts it to a PurchaseFailure. Before touching the SDK,
 * every call goes through requirePurchases, which waits for account state to settle and gets a
 * Purchases client for the signed-in uid. Offers keep the RevenueCat Package in raw, so purchase
 * can hand the same package back to the SDK.
 */
package com.galvito.account

import android.app.Activity
import android.content.Context
import android.util.Log
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.awaitRestore
import kotlinx.coroutines.flow.first

/**
 * [PurchaseRepository] backed by the RevenueCat SDK. Every failure is logged and mapped to a
 * [PurchaseFailure].
 */
class RevenueCatPurchaseRepository(
    private val context: Context,
    private val accounts: AccountRepository,
) : PurchaseRepository {

    override suspend fun offerings(): Result<List<Offer>> = typed(runCatching {
        val purchases = requirePurchases()
        val offerings = purchases.awaitOfferings()
        // The offering keyed OFFERING is used if present, then the current offering; if neither
        // exists the thrown error becomes a failed Result through typed.
        val offering = offerings.all[OFFERING] ?: offerings.current
            ?: error("RevenueCat offering '$OFFERING' is not configured")
        offering.availablePackages.map { rc ->
            Offer(
                id = rc.identifier,
                title = rc.product.title,
                price = rc.product.price.formatted,
                period = periodLabel(rc.product.period?.iso8601),
                isAddOn = rc.identifier.startsWith(ADD_ON_PREFIX),
                raw = rc,
                hasFreeTrial = rc.product.defaultOption?.freePhase != null,
            )
        }
    }, "offerings")

    override suspend fun purchase(activity: Activity, offer: Offer): Result<Unit> = typed(runCatching {
        // Only Offers built by offerings() carry a Package in raw, so any other Offer fails here
        // before the SDK is contacted.
        val rcPackage = offer.raw as? Package ?: error("offer ${offer.id} did not come from offerings()")
        val purchases = requirePurchases()
        val params = PurchaseParams.Builder(activity, rcPackage).build()
        purchases.awaitPurchase(params)
        // The returned CustomerInfo is not used.
    }, "purchase")

    override suspend fun restore(): Result<Unit> = typed(runCatching {
        val purchases = requirePurchases()
        purchases.awaitRestore()
    }, "restore")

    /** Configure the SDK for whichever account is currently signed in. */
    private suspend fun requirePurchases(): Purchases {
        // Suspends until the account state leaves Loading, so a call made during startup waits
        // rather than being treated as signed out.
        val state = accounts.state.first { it !is AccountState.Loading }
        val uid = (state as? AccountState.SignedIn)?.uid ?: throw PurchaseFailure.SignedOut
        return RevenueCatClient.forUid(context, uid) ?: throw PurchaseFailure.NotConfigured
    }

    private fun <T> typed(result: Result<T>, operation: String): Result<T> {
        result.exceptionOrNull()?.let { throwable ->
            Log.w(TAG, "$operation failed", throwable)
            // The SignedOut and NotConfigured failures thrown by requirePurchases also pass
            // through PurchaseFailure.from here.
            return Result.failure(PurchaseFailure.from(throwable))
        }
        return result
    }

    private companion object {
        const val TAG = "FFAccount"
        const val OFFERING = "default"

        /** Identifier prefix that marks a package as a device add-on. */
        const val ADD_ON_PREFIX = "device"
    }
}
