package com.galvito.account.ui

import com.galvito.account.Entitlement
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

/**
 * Turns an [Entitlement] into something a person can read.
 *
 * An active entitlement counts as a trial only when it is flagged as one and
 * has an expiry time.
 */
object PlanStatusMapper {

    private val SHORT_MONTHS = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    fun from(entitlement: Entitlement, now: Long): PlanStatus = when (entitlement) {
        is Entitlement.Unknown -> PlanStatus.Checking
        is Entitlement.Inactive -> PlanStatus.None
        is Entitlement.Active -> {
            val until = entitlement.expiresAt
            // An active trial with no expiry falls through to Subscribed, since its days left
            // cannot be counted.
            if (entitlement.isTrial && until != null) {
                PlanStatus.Trial(daysLeft(until, now))
            } else {
                PlanStatus.Subscribed(until)
            }
        }
    }

    /** Whole days left, rounded up. Zero, never negative, once it has gone. */
    fun daysLeft(expiresAt: Long, now: Long): Int {
        val ms = expiresAt - now
        if (ms <= 0L) return 0
        val day = TimeUnit.DAYS.toMillis(1)
        // This is ceiling division. With 1 ms left the result is 1 day, exactly 2 days gives 2,
        // and 2 days plus 1 ms gives 3.
        return ((ms + day - 1) / day).toInt()
    }

    fun label(status: PlanStatus): String = when (status) {
        PlanStatus.Checking -> "Checking your subscription…"
        is PlanStatus.Trial -> when (status.daysLeft) {
            // Reached only when expiry is at or before now, because any positive time left rounds
            // up to at least 1.
            0 -> "Free trial, ends today"
            1 -> "Free trial, 1 day left"
            else -> "Free trial, ${status.daysLeft} days left"
        }
        is PlanStatus.Subscribed -> {
            val until = status.until
            if (until != null) "Subscribed until ${formatDate(until)}" else "Subscribed"
        }
        PlanStatus.None -> "No subscription"
    }

    /** A short date, e.g. 12 Jan 2025. */
    fun formatDate(epochMillis: Long): String {
        // Uses the default time zone, so near midnight the printed day can differ from the UTC
        // day.
        val c = GregorianCalendar()
        c.timeInMillis = epochMillis
        // Calendar.MONTH is zero-based, so it indexes SHORT_MONTHS directly.
        return "${c.get(Calendar.DAY_OF_MONTH)} ${SHORT_MONTHS[c.get(Calendar.MONTH)]} " +
            c.get(Calendar.YEAR)
    }

    /** "2 of 5 devices", or null when the household has no devices to show. */
    fun deviceLine(deviceCount: Int, limit: Int?): String? {
        if (deviceCount <= 0) return null
        // With no limit the count is its own total, so 3 devices reads "3 of 3 devices".
        val total = limit ?: deviceCount
        return "$deviceCount of $total devices"
    }
}
