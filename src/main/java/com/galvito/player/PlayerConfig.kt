package com.galvito.player

import com.galvito.core.filter.Profile

/**
 * Settings the player runs with.
 */
data class PlayerConfig(
    val profile: Profile,
    val showSubtitles: Boolean,
    /** Base URL of the subtitle addon. */
    val addonBaseUrl: String,
) {
    companion object {
        /**
         * Starts on the family profile with subtitles hidden and the public OpenSubtitles v3
         * addon.
         */
        val DEFAULT = PlayerConfig(
            profile = Profile.FAMILY,
            showSubtitles = false,
            addonBaseUrl = "https://opensubtitles-v3.strem.io",
        )
    }
}
