package com.galvito.core.filter

import com.galvito.core.filter.Category.CRUDE
import com.galvito.core.filter.Category.MILD_PROFANITY
import com.galvito.core.filter.Category.RELIGIOUS
import com.galvito.core.filter.Category.SEXUAL
import com.galvito.core.filter.Category.SLUR
import com.galvito.core.filter.Category.STRONG_PROFANITY
import com.galvito.core.filter.Category.SUGGESTIVE

/** How much the filter mutes; each profile covers the one before it plus more categories. */
enum class Profile(val enabledCategories: Set<Category>) {
    OFF(emptySet()),
    MILD(setOf(STRONG_PROFANITY, SLUR, SEXUAL)),
    FAMILY(setOf(STRONG_PROFANITY, SLUR, SEXUAL, MILD_PROFANITY, RELIGIOUS)),
    STRICT(setOf(STRONG_PROFANITY, SLUR, SEXUAL, MILD_PROFANITY, RELIGIOUS, CRUDE, SUGGESTIVE));

    /** Whether this profile mutes language of [category]. */
    fun enables(category: Category): Boolean = category in enabledCategories
}
