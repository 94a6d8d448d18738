/*
 * Defines two fixed presets of text sizes and spacings for the settings screen, one for TV and one
 * for phone. Any new field needs a value in both presets.
 */
package com.galvito.settings

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text sizes and spacing of the settings screen for the TV and the phone presentation.
 */
internal data class SettingsSizing(
    val headline: TextUnit,
    val title: TextUnit,
    val body: TextUnit,
    val button: TextUnit,
    val small: TextUnit,
    val padding: Dp,
    val gap: Dp,
) {
    companion object {
        /**
         * Every value here is larger than in Phone, for example a 34.sp headline against 24.sp.
         */
        val Tv = SettingsSizing(
            headline = 34.sp,
            title = 20.sp,
            body = 16.sp,
            button = 18.sp,
            small = 12.sp,
            padding = 48.dp,
            gap = 12.dp,
        )
        /**
         * The compact preset; its padding is 20.dp against 48.dp on TV.
         */
        val Phone = SettingsSizing(
            headline = 24.sp,
            title = 16.sp,
            body = 13.sp,
            button = 14.sp,
            small = 11.sp,
            padding = 20.dp,
            gap = 8.dp,
        )
    }
}
