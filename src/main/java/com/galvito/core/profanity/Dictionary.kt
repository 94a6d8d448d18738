/*
 * Groups one language's dictionary entries with exception strings, empty unless given.
 */
package com.galvito.core.profanity

data class Dictionary(
    val language: String,
    val entries: List<DictionaryEntry>,
    val exceptions: Set<String> = emptySet(),
)
