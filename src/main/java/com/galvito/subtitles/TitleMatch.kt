package com.galvito.subtitles

import java.text.Normalizer
import java.util.Locale

/**
 * Decides whether a Cinemeta result is probably the title the user meant.
 *
 * This errs towards `false`: a missed match is preferred over a wrong one.
 */
object TitleMatch {

    private const val MIN_PREFIX_LENGTH = 4

    fun titlesMatch(query: String, candidate: String): Boolean {
        val q = normalize(query)
        val c = normalize(candidate)
        if (q.isEmpty() || c.isEmpty()) return false
        if (q == c) return true

        // A raw prefix counts only from MIN_PREFIX_LENGTH characters, like the tokens below.
        val longEnough = minOf(q.length, c.length) >= MIN_PREFIX_LENGTH
        if (longEnough && (q.startsWith(c) || c.startsWith(q))) return true

        // Otherwise compare token by token; a shorter title below MIN_PREFIX_LENGTH never matches.
        val shorter = if (q.length <= c.length) q else c
        val longer = if (q.length <= c.length) c else q
        if (shorter.length < MIN_PREFIX_LENGTH) return false
        return tokenPrefix(shorter, longer)
    }

    private fun tokenPrefix(shorter: String, longer: String): Boolean {
        val shorterTokens = shorter.split(' ')
        val longerTokens = longer.split(' ')
        if (shorterTokens.size > longerTokens.size) return false
        return shorterTokens.indices.all { longerTokens[it] == shorterTokens[it] }
    }

    private fun normalize(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(ARTICLES, "")
            .replace(PUNCTUATION, " ")
            .replace(WHITESPACE, " ")
            .trim()

    private val ARTICLES = Regex("^(the|a|an)\\s+", RegexOption.IGNORE_CASE)
    private val PUNCTUATION = Regex("[\\p{P}\\p{S}]")
    private val WHITESPACE = Regex("\\s+")
}
