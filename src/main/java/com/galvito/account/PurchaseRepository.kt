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

/**
 * ISO-8601 period to a word TVs can show: "P1M" -> "month", "P1Y" -> "year",
 * "P3M" -> "3 months". Unparseable input comes back as the input; blank in,
 * blank out.
 */
fun periodLabel(iso8601: String?): String {
    val period = iso8601.orEmpty().uppercase().removePrefix("P")
    if (period.isEmpty()) return ""
    // "P3M" gives count 3. "P1Y2M" or "PM" have no plain integer before the unit, so the input
    // comes back unchanged.
    val count = period.dropLast(1).toIntOrNull() ?: return iso8601.orEmpty()
    val unit = when (period.last()) {
        'Y' -> "year"
        'M' -> "month"
        'W' -> "week"
        'D' -> "day"
        else -> return iso8601.orEmpty()
    }
    return if (count == 1) unit else "$count ${unit}s"
}
