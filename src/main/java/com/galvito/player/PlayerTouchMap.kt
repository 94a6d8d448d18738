package com.galvito.player

/** Pure helpers for touch player gestures. */
object PlayerTouchMap {

    fun zoneForX(x: Float, width: Float): TapZone {
        // A width of zero or less maps every tap to CENTER.
        if (width <= 0f) return TapZone.CENTER
        val third = width / 3f
        return when {
            x < third -> TapZone.LEFT
            // Boundaries go to CENTER: with width 300, x below 100 is LEFT, above 200 is RIGHT,
            // and 100 to 200 inclusive is CENTER.
            x > width * 2f / 3f -> TapZone.RIGHT
            else -> TapZone.CENTER
        }
    }

    /**
     * Single tap outside an overlay on a touch device toggles play AND
     * shows the controls (one tap = everything). On non-touch devices
     * single tap only toggles controls.
     */
    fun singleTap(
        menuOpen: Boolean,
        allowsPlayback: Boolean,
        isTouchDevice: Boolean,
        endCard: Boolean = false,
    ): PlayerAction? {
        if (menuOpen || endCard || !allowsPlayback) return null
        return if (isTouchDevice) PlayerAction.TOGGLE_PLAY_AND_CONTROLS
               else PlayerAction.TOGGLE_CONTROLS
    }

    fun doubleTap(
        zone: TapZone,
        menuOpen: Boolean,
        allowsPlayback: Boolean,
        endCard: Boolean = false,
    ): PlayerAction? {
        if (menuOpen || endCard || !allowsPlayback) return null
        return when (zone) {
            TapZone.LEFT -> PlayerAction.SEEK_BACK
            TapZone.RIGHT -> PlayerAction.SEEK_FORWARD
            TapZone.CENTER -> null
        }
    }

    fun clampSeekMs(targetMs: Long, durationMs: Long): Long {
        // An unknown duration (zero or less) leaves only the lower bound: clampSeekMs(90000, 0)
        // gives 90000, clampSeekMs(-500, 0) gives 0.
        val max = if (durationMs > 0) durationMs else Long.MAX_VALUE
        return targetMs.coerceIn(0L, max)
    }
}
