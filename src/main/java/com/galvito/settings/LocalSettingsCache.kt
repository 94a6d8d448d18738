package com.galvito.settings

import com.galvito.core.filter.Profile

/**
 * Synchronously readable local copy of the profile and subtitle preferences.
 */
interface LocalSettingsCache {
    /**
     * Implementations must return these values without blocking or suspending.
     */
    var profile: Profile
    var showSubtitles: Boolean
}
