/*
 * Renders the device identity and TV capability flags from the probe state as labelled rows inside
 * a Device section.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galvito.diagnostics.ProbeState

@Composable
internal fun LazyItemScope.DeviceSection(state: ProbeState) {
    Section(title = "Device") {
        KeyValue("Manufacturer", state.device.manufacturer)
        KeyValue("Brand", state.device.brand)
        KeyValue("Model", state.device.model)
        // Device and product share one row and are joined as device / product.
        KeyValue(
            "Device / product",
            "${state.device.device} / ${state.device.product}",
        )
        // Release and API level share one row, so a release of 12 at level 31 reads 12 (API 31).
        KeyValue(
            "Android",
            "${state.device.androidRelease} (API ${state.device.apiLevel})",
        )
        // The text and the color of each flag row both come from the same boolean.
        KeyValue(
            "TV UI mode",
            yesNo(state.device.isTelevisionUiMode),
            valueColor = tint(state.device.isTelevisionUiMode),
        )
        KeyValue(
            "Leanback feature",
            yesNo(state.device.hasLeanbackFeature),
            valueColor = tint(state.device.hasLeanbackFeature),
        )
    }
}
