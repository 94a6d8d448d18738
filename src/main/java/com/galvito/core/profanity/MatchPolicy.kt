/*
 * Match modes for dictionary terms, parsed leniently from wire names.
 */
package com.galvito.core.profanity

enum class MatchPolicy {
    WORD,
    STEM;

    companion object {
        /**
         * Only "stem", after trimming and in any case, gives STEM; null or any other text gives
         * WORD.
         */
        fun fromWireName(name: String?): MatchPolicy =
            when (name?.trim()?.lowercase()) {
                "stem" -> STEM
                else -> WORD
            }
    }
}
