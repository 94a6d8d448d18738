package com.galvito.player

import java.util.Locale

/** Formats as h:mm:ss from an hour on, m:ss below that, and "--:--" for negative values. */
fun formatClock(ms: Long): String {
    if (ms < 0L) return "--:--"
    // Truncates: 59_999 ms shows "0:59", 3_600_000 ms shows "1:00:00"; hours never wrap.
    val totalSeconds = ms / 1_000L
    val seconds = totalSeconds % 60L
    val minutes = (totalSeconds / 60L) % 60L
    val hours = totalSeconds / 3_600L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}
