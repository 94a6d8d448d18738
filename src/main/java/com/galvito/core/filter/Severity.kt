package com.galvito.core.filter

/**
 * Severity of a blacklist entry, ordered by [level].
 */
enum class Severity(val level: Int) {
    LOW(1),
    MEDIUM(2),
    HIGH(3),
    ;

    /**
     * Never throws on any Int: fromLevel(0) gives LOW, fromLevel(7) gives HIGH.
     */
    companion object {
        // Levels at or below 1 map to LOW, above 2 to HIGH.
        fun fromLevel(level: Int): Severity = when {
            level <= 1 -> LOW
            level == 2 -> MEDIUM
            else -> HIGH
        }
    }
}
