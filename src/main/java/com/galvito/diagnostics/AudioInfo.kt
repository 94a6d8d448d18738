package com.galvito.diagnostics

/**
 * TV audio state snapshot for diagnostics.
 */
data class AudioInfo(
    /** Whether the device uses fixed volume. */
    val volumeFixed: Boolean,
    val musicVolume: Int,
    val musicMaxVolume: Int,
    val musicStreamMuted: Boolean,
    val musicActive: Boolean,
    val lastMuteLatencyMs: Long?,
    val lastMuteError: String?
)
