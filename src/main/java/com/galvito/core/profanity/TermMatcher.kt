package com.galvito.core.profanity

import java.text.Normalizer

/**
 * Matches text against a local [Dictionary]: the text is tokenized the same way the dictionary
 * terms are, then the per-entry [MatchPolicy] rules are applied.
 */
class TermMatcher(dictionary: Dictionary) {

    private class Term(val words: List<String>, val entry: DictionaryEntry)

    /**
     * One dictionary term found in a text. [tokenIndex] and [tokenCount] locate the matched
     * token range.
     */
    data class Match(val entry: DictionaryEntry, val tokenIndex: Int, val tokenCount: Int)

    private val exactTerms: Map<String, List<DictionaryEntry>>
    /** Allowed inflection form -> entries that allow it. */
    private val wordForms: Map<String, List<DictionaryEntry>>
    /** Allowed inflection forms bucketed by character length, for `*` pattern scans. */
    private val formsByLength: Map<Int, List<Pair<String, DictionaryEntry>>>
    /** Single-word STEM terms (for compound scanning). */
    private val stems: List<Pair<String, DictionaryEntry>>
    /** Multi-word (phrase) terms, matched as contiguous word sequences. */
    private val phrases: List<Term>
    private val exceptions: Set<String>

    init {
        val terms = dictionary.entries.mapNotNull { entry ->
            val words = normalize(entry.term)
            // A term that normalizes to no words is dropped. A term that splits into several words
            // becomes a phrase.
            if (words.isEmpty()) null else Term(words, entry)
        }
        val words = terms.filter { it.words.size == 1 }
        exactTerms = words
            .groupBy({ it.words[0] }, { it.entry })

        // Every single-word term is paired with each inflection suffix.
        val forms = words.flatMap { term ->
            INFLECTIONS.map { suffix -> (term.words[0] + suffix) to term.entry }
        }
        val byForm = forms.groupBy({ it.first }, { it.second })
        wordForms = byForm.mapValues { (_, entries) -> entries.distinct() }
        // Same (form, entry) pairs bucketed by length so `*` matching only scans forms that could
        // possibly match the pattern.
        formsByLength = forms.distinct().groupBy { it.first.length }
        stems = words.filter { it.entry.match == MatchPolicy.STEM }
            .map { it.words[0] to it.entry }
        phrases = terms.filter { it.words.size > 1 }
        exceptions = dictionary.exceptions
    }

    /**
     * Find every dictionary term that matches in [text].
     */
    fun findMatches(text: String): List<Match> {
        val tokens = normalize(text)
        val found = mutableListOf<Match>()
        for (index in tokens.indices) {
            for (entry in singleMatches(tokens[index])) {
                found += Match(entry, index, 1)
            }
            // Multi-word terms match a contiguous token sequence, same wildcard rules per word.
            for (phrase in phrases) {
                val count = phrase.words.size
                // A phrase that would run past the last token cannot match here.
                if (index + count > tokens.size) continue
                val matched = phrase.words.indices.all { offset ->
                    wordMatches(tokens[index + offset], phrase.words[offset])
                }
                // Overlapping single-word and phrase matches are all reported, so one entry can
                // appear several times.
                if (matched) found += Match(phrase.entry, index, count)
            }
        }
        return found
    }

    fun matches(text: String): Boolean = findMatches(text).isNotEmpty()

    private fun singleMatches(token: String): List<DictionaryEntry> {
        // A censored token skips the exceptions and compound checks and can only hit forms of its
        // exact length. For example, "s**t" (4 chars) is compared only with 4-char forms such as
        // "shit".
        if ('*' in token) {
            // Censored spelling ("s**t"): compare against allowed forms of matching length.
            return formsByLength[token.length].orEmpty()
                .filter { (form, _) -> wordMatches(token, form) }
                .map { it.second }
                .distinct()
        }
        // Exact term; checked before the exceptions list.
        exactTerms[token]?.let { return it }
        // Scunthorpe guard: clean words containing a banned substring ("assess" contains "ass").
        if (token in exceptions) return emptyList()
        // Seeded with the inflected-form hits and then grown with compound hits. The set keeps
        // each entry once, and the copy keeps the shared map's list unchanged.
        val found = wordForms[token]?.toMutableSet() ?: mutableSetOf()
        for ((stem, entry) in stems) {
            if (entry !in found && compoundMatches(token, stem)) {
                found.add(entry)
            }
        }
        return found.toList()
    }

    companion object {
        val INFLECTIONS = listOf(
            "", "s", "es", "ed", "d", "ing",              // English regular
            "in", "ins", "er", "ers", "y", "ies",          // English diminutive/agentive
        )

        /**
         * Length bounds of a letter-only prefix allowed before a STEM term inside a compound
         * ("bullshit").
         */
        const val MIN_COMPOUND_PREFIX = 3
        const val MAX_COMPOUND_PREFIX = 8

        // Suffixes accepted after a term, as a set.
        private val inflectionSet = INFLECTIONS.toSet()

        /** Censorship symbols treated as in-word letters (`s**t`, `b@stard`, `f#ck`). */
        private val censorSymbols = setOf('@', '$', '#', '!')

        /** Apostrophes treated as in-word connectors. */
        private val apostrophes = setOf('\'', '’')

        private fun isTokenChar(c: Char): Boolean =
            c.isLetter() || c == '*' || c in censorSymbols || c in apostrophes

        /**
         * NFKC-normalize, lowercase, and tokenize; censor symbols become `*` and apostrophes
         * are unified.
         */
        fun normalize(text: String): List<String> {
            // NFKC runs before lowercasing so compatibility forms such as full-width letters fold
            // to plain ones. Dictionary terms pass through the same function, so both sides
            // compare alike.
            val folded = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .lowercase()
            val tokens = mutableListOf<String>()
            val current = StringBuilder()

            fun flush() {
                // Edge symbols are trimmed first, so "f#ck!" becomes "f*ck" and quoted words lose
                // their quotes. A leading or trailing '*' is kept.
                var s = current
                    .toString()
                    .trimStart { it in censorSymbols || it in apostrophes }
                s = s.trimEnd { it in censorSymbols || it in apostrophes }
                if (s.isNotEmpty()) {
                    tokens += s
                        .map { c ->
                            when (c) {
                                in censorSymbols -> '*'
                                in apostrophes -> '\''
                                else -> c
                            }
                        }
                        .joinToString("")
                }
                current.setLength(0)
            }

            for (c in folded) {
                // Digits, spaces and other punctuation end a token, so "f1ck" becomes "f" and
                // "ck".
                if (isTokenChar(c)) current.append(c) else flush()
            }
            // Emits the token that ends the text.
            flush()
            return tokens
        }

        /** Whether [token] (maybe `*`-censored) matches an allowed [word] of the same length. */
        internal fun wordMatches(token: String, word: String): Boolean {
            if (token.length != word.length) return false
            if ('*' !in token) return token == word
            // A token of only '*' matches nothing; otherwise every non-'*' char must match the
            // allowed word and '*' matches any single letter.
            return token.any { it != '*' } &&
                token.indices.all { i -> token[i] == '*' || token[i] == word[i] }
        }

        /** Whether [token] is [term] plus an allowed in-scope inflection. */
        internal fun inflectionMatches(token: String, term: String): Boolean {
            if (token.length < term.length || !token.startsWith(term)) return false
            return token.substring(term.length) in inflectionSet
        }

        /**
         * Whether [stem] appears in [token] either at its start or after a letter-only prefix of
         * [MIN_COMPOUND_PREFIX] to [MAX_COMPOUND_PREFIX] chars, followed by an allowed inflection.
         */
        internal fun compoundMatches(token: String, stem: String): Boolean {
            var position = token.indexOf(stem)
            while (position >= 0) {
                // Prefixes of one or two characters are never accepted, so a stem at position 1 or
                // 2 fails. For "bullshit" with stem "shit", the stem sits at 4, "bull" is all
                // letters and the rest "" is an allowed inflection.
                if (position == 0 || position in MIN_COMPOUND_PREFIX..MAX_COMPOUND_PREFIX) {
                    // A prefix holding '*' or an apostrophe disqualifies that occurrence.
                    if ((0 ..< position).all { token[it].isLetter() } &&
                        token.substring(position + stem.length) in inflectionSet
                    ) {
                        return true
                    }
                }
                // Searching again from position + 1 finds later and overlapping occurrences when
                // an earlier one fails the prefix or suffix rule.
                position = token.indexOf(stem, position + 1)
            }
            return false
        }
    }
}
