/*
 * Holds a household's settings, plus optional metadata on when and by whom they were last changed.
 */
package com.galvito.household

import com.galvito.core.filter.Profile

data class HouseholdSettings(
    val profile: Profile,
    val showSubtitles: Boolean,
    val autoPlayNext: Boolean = true,
    val onFinish: OnFinish = OnFinish.RETURN_TO_STREMIO,
    val updatedAtMs: Long? = null,
    val updatedBy: String? = null,
)
