/*
 * Builds the display strings for a subscription offer, choosing the wording by whether the offer
 * has a billing period and a free trial.
 */
package com.galvito.account.ui.phone

import com.galvito.account.Offer

internal object PlanCopy {
    const val TITLE = "GalviTo annual"
    const val DEVICES = "3 devices included"

    /**
     * A blank period drops the suffix: price 9.99 with period year gives 9.99/year, and with a
     * blank period gives 9.99.
     */
    fun priceLine(offer: Offer): String = if (offer.period.isBlank()) {
        offer.price
    } else {
        "${offer.price}/${offer.period}"
    }

    fun terms(offer: Offer): String {
        val price = if (offer.period.isBlank()) {
            offer.price
        } else {
            "${offer.price} a ${offer.period}"
        }
        // A trial offer with a yearly price reads "14-day free trial, then 9.99 a year. Cancel any
        // time in Google Play."
        val lead = if (offer.hasFreeTrial) "14-day free trial, then $price" else price
        return "$lead. Cancel any time in Google Play."
    }

    fun action(offer: Offer): String = if (offer.hasFreeTrial) "Start free trial" else "Subscribe"
}
