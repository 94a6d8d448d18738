package com.galvito.diagnostics

/** Milliseconds as h:mm:ss.mmm; "-" before a negative value. */
fun Long.toTimecode(): String {
    val ms = kotlin.math.abs(this)
    val sign = if (this < 0) "-" else ""
    return String.format(
        java.util.Locale.US,
        "%s%d:%02d:%02d.%03d",
        sign,
        ms / 3_600_000,
        ms / 60_000 % 60,
        ms / 1_000 % 60,
        ms % 1_000,
    )
}
