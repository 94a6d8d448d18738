// Stand-in for the RevenueCat SDK (a billing service). It never sells: offerings come from the small
// catalog below, a purchase fails with a store error, and restore and customer info list no active
// entitlement. Nothing in the app grants one; only test code can.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import java.util.Date
import java.util.UUID

enum class CacheFetchPolicy {
    CACHED_OR_FETCHED,
    FETCH_CURRENT;

    companion object {
        fun default(): CacheFetchPolicy = CACHED_OR_FETCHED
    }
}

enum class PeriodType { NORMAL, INTRO, TRIAL }

enum class PurchasesErrorCode {
    UnknownError,
    PurchaseCancelledError,
    StoreProblemError,
    ProductAlreadyPurchasedError,
    ProductNotAvailableForPurchaseError,
    NetworkError,
    ConfigurationError,
}

class PurchasesException(val code: PurchasesErrorCode, message: String) : Exception(message)

class EntitlementInfo(val identifier: String, val expirationDate: Date?, val periodType: PeriodType)

class EntitlementInfos(all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> = all.filterValues { e -> e.expirationDate.let { it == null || it.after(Date()) } }
}

class CustomerInfo(val entitlements: EntitlementInfos)

class Period(val iso8601: String)

class Price(val formatted: String)

class PricingPhase(val billingPeriod: Period)

class SubscriptionOption(val freePhase: PricingPhase?)

class StoreProduct(val title: String, val price: Price, val period: Period?, val defaultOption: SubscriptionOption?)

class Package(val identifier: String, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?, val all: Map<String, Offering>)

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

class Purchases private constructor(appUserID: String) {
    var appUserID: String = appUserID
        private set

    fun logOut() {
        appUserID = anonymousId()
    }

    internal fun logIn(appUserID: String) {
        this.appUserID = appUserID
    }

    internal fun customerInfo() = CustomerInfo(EntitlementInfos(granted[appUserID].orEmpty()))

    companion object {
        private var instance: Purchases? = null

        /** Entitlements by app user id. The store never adds one. */
        private val granted = mutableMapOf<String, Map<String, EntitlementInfo>>()

        val isConfigured: Boolean get() = instance != null
        val sharedInstance: Purchases get() = checkNotNull(instance) { "Purchases is not configured" }

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: anonymousId()).also { instance = it }

        /** What the household holds, for the app's own server. */
        internal fun activeEntitlements(appUserID: String): Map<String, EntitlementInfo> =
            EntitlementInfos(granted[appUserID].orEmpty()).active

        private fun anonymousId() = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")

        private fun product(title: String, price: String, trial: Boolean) = StoreProduct(
            title, Price(price), Period("P1Y"), SubscriptionOption(if (trial) PricingPhase(Period("P14D")) else null),
        )

        internal val catalog = Offering(
            "default",
            listOf(
                Package("annual", product("GalviTo annual", "R250.00", trial = true)),
                Package("device4", product("4th device", "R50.00", trial = false)),
                Package("device5", product("5th device", "R100.00", trial = false)),
                Package("device6", product("6th device", "R150.00", trial = false)),
            ),
        )
    }
}

suspend fun Purchases.awaitLogIn(appUserID: String): CustomerInfo {
    logIn(appUserID)
    return customerInfo()
}

suspend fun Purchases.awaitCustomerInfo(fetchPolicy: CacheFetchPolicy = CacheFetchPolicy.default()): CustomerInfo = customerInfo()

suspend fun Purchases.awaitOfferings(): Offerings = Offerings(Purchases.catalog, mapOf("default" to Purchases.catalog))

suspend fun Purchases.awaitPurchase(purchaseParams: PurchaseParams): Unit =
    throw PurchasesException(PurchasesErrorCode.StoreProblemError, "There was a problem with the store.")

/** The store holds no purchase to bring back. */
suspend fun Purchases.awaitRestore() = Unit
