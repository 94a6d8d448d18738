/*
 * Loads a language's bundled dictionary from the core resources, turning the core loader's
 * IllegalArgumentException into an IllegalStateException that names the language.
 */
package com.galvito.subtitles

import com.galvito.core.profanity.Dictionary
import com.galvito.core.profanity.DictionaryLoader as CoreDictionaryLoader

/** Language tag -> bundled dictionary file in :core `dictionaries/`. */
object DictionaryLoader {
    fun load(language: String): Dictionary =
        try {
            CoreDictionaryLoader.fromResource("dictionaries/$language.json")
        } catch (e: IllegalArgumentException) {
            // Other exceptions from the core loader pass through unchanged.
            error("No dictionary for '$language' in :core resources")
        }
}
