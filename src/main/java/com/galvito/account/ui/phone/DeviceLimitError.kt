package com.galvito.account.ui.phone

/**
 * True when [message] (a `Throwable.message`) contains one of the device-limit markers,
 * matched case-insensitively.
 */
fun isDeviceLimitMessage(message: String?): Boolean {
    if (message == null) return false
    // Substring match, so a marker anywhere in a longer message, in any case, counts.
    return DEVICE_LIMIT_MARKERS.any { message.contains(it, ignoreCase = true) }
}

// Substrings that identify a device-limit denial in a failure message.
private val DEVICE_LIMIT_MARKERS = listOf("resource-exhausted", "device limit", "limit reached")
