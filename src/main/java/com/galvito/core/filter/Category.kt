package com.galvito.core.filter

/**
 * The kind of language a dictionary term or filter event belongs to; [wireName] is its JSON
 * form.
 */
enum class Category(val wireName: String) {
    STRONG_PROFANITY("strong_profanity"),
    SLUR("slur"),
    SEXUAL("sexual"),
    MILD_PROFANITY("mild_profanity"),
    RELIGIOUS("religious"),
    CRUDE("crude"),
    SUGGESTIVE("suggestive");

    companion object {
        /** Null for unknown wire names. */
        fun fromWireName(name: String): Category? = entries.firstOrNull { it.wireName == name }
    }
}
