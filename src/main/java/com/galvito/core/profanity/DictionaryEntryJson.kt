/*
 * Serializable form of a dictionary entry, keeping category and match as plain strings.
 */
package com.galvito.core.profanity

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing severity, match or stem becomes 2, null or false.
 */
@Serializable
data class DictionaryEntryJson(
    val term: String,
    val category: String,
    val severity: Int = 2,
    val match: String? = null,
    val stem: Boolean = false,
)
