package com.galvito.core.profanity

import com.galvito.core.filter.Category
import com.galvito.core.filter.Severity
import kotlinx.serialization.json.Json

/** Reads a bundled dictionary file from the classpath. */
object DictionaryLoader {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Entries with an unknown category are left out; a missing resource throws
     * IllegalArgumentException.
     */
    fun fromResource(path: String): Dictionary {
        val text = javaClass.classLoader.getResourceAsStream(path)
            ?.use { it.readBytes().decodeToString() }
            ?: throw IllegalArgumentException("no dictionary resource at $path")
        val parsed = json.decodeFromString(DictionaryJson.serializer(), text)
        return Dictionary(
            language = parsed.language,
            entries = parsed.entries.mapNotNull { e ->
                val category = Category.fromWireName(e.category) ?: return@mapNotNull null
                DictionaryEntry(
                    term = e.term,
                    category = category,
                    severity = Severity.fromLevel(e.severity),
                    // The stem flag wins over the match field.
                    match = if (e.stem) MatchPolicy.STEM else MatchPolicy.fromWireName(e.match),
                )
            },
            exceptions = parsed.exceptions.map { it.lowercase() }.toSet(),
        )
    }
}
