package com.galvito.account.ui.phone

import android.app.Activity
import com.galvito.account.Offer
import com.galvito.account.PurchaseRepository

/**
 * In-memory [PurchaseRepository]. Returns a fixed set of [Offer]s;
 * [purchase] and [restore] just succeed. [failure], if set, makes every
 * call fail.
 */
class FakePurchaseRepository(
    private val offers: List<Offer> = DEFAULT_OFFERS,
    private val failure: Throwable? = null,
) : PurchaseRepository {

    /**
     * A non-null failure wins over everything: every call returns it and offers is never used.
     */
    override suspend fun offerings(): Result<List<Offer>> =
        failure?.let { Result.failure(it) } ?: Result.success(offers)

    /**
     * Never uses activity or offer.
     */
    override suspend fun purchase(activity: Activity, offer: Offer): Result<Unit> =
        failure?.let { Result.failure(it) } ?: Result.success(Unit)

    override suspend fun restore(): Result<Unit> =
        failure?.let { Result.failure(it) } ?: Result.success(Unit)

    companion object {
        // The extra-device prices rise by R50 per device: the 4th costs R50, the 5th R100 and the
        // 6th R150, all per year.
        val DEFAULT_OFFERS: List<Offer> = listOf(
            Offer(
                id = "annual",
                title = "GalviTo annual",
                price = "R250,00",
                period = "year",
                isAddOn = false,
                raw = Unit,
            ),
            Offer(
                id = "device4",
                title = "4th device",
                price = "R50,00",
                period = "year",
                isAddOn = true,
                raw = Unit,
            ),
            Offer(
                id = "device5",
                title = "5th device",
                price = "R100,00",
                period = "year",
                isAddOn = true,
                raw = Unit,
            ),
            Offer(
                id = "device6",
                title = "6th device",
                price = "R150,00",
                period = "year",
                isAddOn = true,
                raw = Unit,
            ),
        )
    }
}
