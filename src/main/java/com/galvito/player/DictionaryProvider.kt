/*
 * Supplies the "en" dictionary by calling the loader on each invocation.
 */
package com.galvito.player

import com.galvito.core.profanity.Dictionary
import com.galvito.subtitles.DictionaryLoader

internal object DictionaryProvider : () -> Dictionary by { DictionaryLoader.load("en") }
