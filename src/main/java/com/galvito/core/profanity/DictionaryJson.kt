/*
 * Decoded dictionary for one language; absent entries or exceptions default to empty lists.
 */
package com.galvito.core.profanity

import kotlinx.serialization.Serializable

@Serializable
data class DictionaryJson(
    val language: String,
    val entries: List<DictionaryEntryJson> = emptyList(),
    val exceptions: List<String> = emptyList(),
)
