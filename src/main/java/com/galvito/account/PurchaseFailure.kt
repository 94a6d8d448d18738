package com.galvito.account

import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException

/** A billing failure, mapped once at the boundary instead of leaking RevenueCat types into screens. */
sealed class PurchaseFailure(message: String) : Exception(message) {
    /** RevenueCat said no — the store's own code and message. */
    class Store(val code: PurchasesErrorCode, val raw: String) : PurchaseFailure("$code: $raw")
    /** No household is signed in. */
    object SignedOut : PurchaseFailure("no household is signed in")
    /** The build was made without a RevenueCat key. */
    object NotConfigured : PurchaseFailure("no RevenueCat key in this build")
    /** Any other failure. */
    class Unexpected(val raw: String) : PurchaseFailure(raw)

    companion object {
        /**
         * Already-mapped failures pass through unchanged, so mapping twice is harmless. Store
         * errors keep the SDK code, and a null message becomes empty. Any other throwable without
         * a message falls back to its class's simple name.
         */
        fun from(throwable: Throwable): PurchaseFailure = when (throwable) {
            is PurchaseFailure -> throwable
            is PurchasesException -> Store(throwable.code, throwable.message ?: "")
            else -> Unexpected(throwable.message ?: throwable.javaClass.simpleName)
        }
    }
}
