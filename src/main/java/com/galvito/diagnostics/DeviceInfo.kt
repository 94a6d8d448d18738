package com.galvito.diagnostics

/**
 * Device + OS facts shown on the diagnostics screen.
 */
data class DeviceInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
    val androidRelease: String,
    val apiLevel: Int,
    val isTelevisionUiMode: Boolean,
    val hasLeanbackFeature: Boolean
)
