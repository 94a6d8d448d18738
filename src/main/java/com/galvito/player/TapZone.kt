package com.galvito.player

/**
 * Exactly three values; an exhaustive when must handle each.
 */
internal enum class TapZone { LEFT, CENTER, RIGHT }
