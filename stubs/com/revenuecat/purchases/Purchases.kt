// Stand-in for the RevenueCat SDK (a billing service). It never sells: offerings come from the
// small catalog below, a purchase fails with a store error, and restore and customer info list no
// active entitlement. Nothing in the app grants one; only test code can.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import java.util.Date
import java.util.UUID

/** Whether customer info may come from the cache. */
enum class CacheFetchPolicy {
    CACHED_OR_FETCHED,
    FETCH_CURRENT;

    companion object {
        /** The SDK's default policy. */
        fun default(): CacheFetchPolicy = CACHED_OR_FETCHED
    }
}

/** The period an entitlement is in. */
enum class PeriodType { NORMAL, INTRO, TRIAL }

/** Why a billing call failed. */
enum class PurchasesErrorCode {
    UnknownError,
    PurchaseCancelledError,
    StoreProblemError,
    ProductAlreadyPurchasedError,
    ProductNotAvailableForPurchaseError,
    NetworkError,
    ConfigurationError,
}

/** A failed billing call. */
class PurchasesException(val code: PurchasesErrorCode, message: String) : Exception(message)

/** One entitlement: what it unlocks, until when (null: no end), and in which period. */
class EntitlementInfo(
    val identifier: String,
    val expirationDate: Date?,
    val periodType: PeriodType,
)

/** A customer's entitlements; [active] holds those that have not expired. */
class EntitlementInfos(all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> = all.filterValues { e ->
        e.expirationDate.let { it == null || it.after(Date()) }
    }
}

/** What the store knows of a customer. */
class CustomerInfo(val entitlements: EntitlementInfos)

/** A length of time, as ISO 8601 ("P1Y", "P14D"). */
class Period(val iso8601: String)

/** A price, formatted for the store's country. */
class Price(val formatted: String)

/** One phase of a subscription's pricing. */
class PricingPhase(val billingPeriod: Period)

/** A way to subscribe; [freePhase] is its free trial, if any. */
class SubscriptionOption(val freePhase: PricingPhase?)

/** A product as the store sells it. */
class StoreProduct(
    val title: String,
    val price: Price,
    val period: Period?,
    val defaultOption: SubscriptionOption?,
)

/** A product in an offering. */
class Package(val identifier: String, val product: StoreProduct)

/** The products offered together. */
class Offering(val identifier: String, val availablePackages: List<Package>)

/** The current offering and all of them by id. */
class Offerings(val current: Offering?, val all: Map<String, Offering>)

/** What to buy, and from which activity. */
class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    /** Builds the parameters of one purchase. */
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        /** The parameters as given. */
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

/** How the SDK is set up: the app's key and, when known, the customer's id. */
class PurchasesConfiguration private constructor(
    val context: Context,
    val apiKey: String,
    val appUserID: String?,
) {
    /** Builds a configuration for the app's key. */
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null

        /** Sets the customer's id; without one the customer is anonymous. */
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }

        /** The configuration as set. */
        fun build() = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

/** The configured SDK, for one customer at a time. */
class Purchases private constructor(appUserID: String) {
    var appUserID: String = appUserID
        private set

    /** Goes back to an anonymous customer. */
    fun logOut() {
        appUserID = anonymousId()
    }

    /** Switches to the customer [appUserID]. */
    internal fun logIn(appUserID: String) {
        this.appUserID = appUserID
    }

    /** The current customer's info, from the grants. */
    internal fun customerInfo() = CustomerInfo(EntitlementInfos(granted[appUserID].orEmpty()))

    companion object {
        private var instance: Purchases? = null

        /** Entitlements by app user id. The store never adds one. */
        private val granted = mutableMapOf<String, Map<String, EntitlementInfo>>()

        val isConfigured: Boolean get() = instance != null
        val sharedInstance: Purchases
            get() = checkNotNull(instance) { "Purchases is not configured" }

        /** Sets the SDK up; the last configuration wins. */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: anonymousId()).also { instance = it }

        /** What the household holds, for the app's own server. */
        internal fun activeEntitlements(appUserID: String): Map<String, EntitlementInfo> =
            EntitlementInfos(granted[appUserID].orEmpty()).active

        /** An id in the SDK's anonymous form. */
        private fun anonymousId() =
            "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")

        /** A yearly product, with a 14-day trial when [trial]. */
        private fun product(title: String, price: String, trial: Boolean) = StoreProduct(
            title,
            Price(price),
            Period("P1Y"),
            SubscriptionOption(if (trial) PricingPhase(Period("P14D")) else null),
        )

        /** The one offering: the subscription and the device add-ons. */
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

/** Logs in as [appUserID] and returns that customer's info. */
suspend fun Purchases.awaitLogIn(appUserID: String): CustomerInfo {
    logIn(appUserID)
    return customerInfo()
}

/** The current customer's info; there is no cache to choose between. */
suspend fun Purchases.awaitCustomerInfo(
    fetchPolicy: CacheFetchPolicy = CacheFetchPolicy.default(),
): CustomerInfo = customerInfo()

/** The catalog, as the current offering. */
suspend fun Purchases.awaitOfferings(): Offerings =
    Offerings(Purchases.catalog, mapOf("default" to Purchases.catalog))

/** Never sells: every purchase fails as a store problem. */
suspend fun Purchases.awaitPurchase(purchaseParams: PurchaseParams): Unit =
    throw PurchasesException(
        PurchasesErrorCode.StoreProblemError,
        "There was a problem with the store.",
    )

/** The store holds no purchase to bring back. */
suspend fun Purchases.awaitRestore() = Unit
