package com.galvito.player

import com.galvito.household.HouseholdSettings

/* Turns subtitles off and keeps every other household setting. */
internal object HouseholdSettingsReset :
    (HouseholdSettings) -> HouseholdSettings by { it.copy(showSubtitles = false) }
