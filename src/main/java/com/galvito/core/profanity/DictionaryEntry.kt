package com.galvito.core.profanity

import com.galvito.core.filter.Category
import com.galvito.core.filter.Severity

/** A single dictionary term. */
data class DictionaryEntry(
    val term: String,
    val category: Category,
    val severity: Severity,
    val match: MatchPolicy = MatchPolicy.WORD,
)
