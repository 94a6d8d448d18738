package com.galvito.account

import android.app.Activity

/** Offers, purchases and restores for the signed-in household. */
interface PurchaseRepository {
    /** The available offers. */
    suspend fun offerings(): Result<List<Offer>>
    /** Buy [offer] against the signed-in household. */
    suspend fun purchase(activity: Activity, offer: Offer): Result<Unit>
    /** Restore earlier purchases under the household identity. */
    suspend fun restore(): Result<Unit>
}
