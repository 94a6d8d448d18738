package com.galvito.account.ui.tv

/**
 * "New code in 4:52" logic, platform-neutral.
 *
 * Every label says "new code in" rather than a fixed expiry time.
 */
object ActivationCountdown {

    /** Milliseconds left, floored at zero, for [nowMs]. */
    fun remainingMs(expiresAt: Long, nowMs: Long): Long =
        (expiresAt - nowMs).coerceAtLeast(0L)

    /** "M:SS", with total seconds floored at zero. */
    fun format(remainingMs: Long): String {
        // Round up to whole seconds so "0:04.2" reads 0:05, not 0:04 —
        // and the display bottoms out at 0:00 rather than going negative.
        val totalSeconds = ((remainingMs + 999) / 1_000).coerceAtLeast(0L)
        // Example: 292,000 ms is 292 s, split into 4 and 52, giving "4:52"; 4,200 ms rounds up to
        // 5 s, giving "0:05". Minutes are not capped, so an hour reads "60:00".
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    /** The on-screen line. */
    fun label(remainingMs: Long): String =
        if (remainingMs <= 0L) "Getting a new code…"
        else "New code in ${format(remainingMs)}"

    /** True once [nowMs] has reached [expiresAt]. */
    fun isExpired(expiresAt: Long, nowMs: Long): Boolean =
        nowMs >= expiresAt
}
