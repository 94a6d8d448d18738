package com.galvito.settings

import android.content.Context
import android.content.SharedPreferences
import com.galvito.app.BuildConfig
import com.galvito.core.filter.Profile
import com.galvito.player.PlayerConfig
import com.galvito.subtitles.CinemetaClient

/**
 * Changing this file name would start every setting from its default, because values saved under
 * the old name are no longer read.
 */
class SettingsStore(context: Context) : LocalSettingsCache {
    private val prefs: SharedPreferences = context.getSharedPreferences("familyfilter_settings", Context.MODE_PRIVATE)

    /**
     * Setting this stores the enum name, which profileFromName turns back into a profile.
     */
    override var profile: Profile
        get() = profileFromName(prefs.getString(KEY_PROFILE, null))
        set(value) = prefs.edit().putString(KEY_PROFILE, value.name).apply()

    override var showSubtitles: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SUBTITLES, PlayerConfig.DEFAULT.showSubtitles)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_SUBTITLES, value).apply()

    /**
     * A blank or missing value reads back as the default, so storing "" resets it. The setter
     * strips every trailing slash, so "a/b//" is stored as "a/b".
     */
    var addonBaseUrl: String
        get() = prefs.getString(KEY_ADDON_URL, null)?.takeIf { it.isNotBlank() } ?: PlayerConfig.DEFAULT.addonBaseUrl
        set(value) = prefs.edit().putString(KEY_ADDON_URL, value.trimEnd('/')).apply()

    /** Base URL of the Cinemeta add-on; a blank or missing value reads back as the public one. */
    val cinemetaBaseUrl: String
        get() = prefs.getString(KEY_CINEMETA_URL, null)?.takeIf { it.isNotBlank() }
            ?: CinemetaClient.DEFAULT_BASE_URL

    /**
     * Where the update manifest is fetched from; a blank or missing value reads back as the
     * build's.
     */
    val updateManifestUrl: String
        get() = prefs.getString(KEY_UPDATE_MANIFEST_URL, null)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.UPDATE_MANIFEST_URL

    /**
     * True when the video is scaled to fill the screen instead of being shown whole (FIT).
     * Defaults to FIT.
     */
    var videoFill: Boolean
        get() = prefs.getBoolean(KEY_VIDEO_FILL, DEFAULT_VIDEO_FILL)
        set(value) = prefs.edit().putBoolean(KEY_VIDEO_FILL, value).apply()

    /** True once the subtitle setup guide has been dismissed. */
    var setupGuideDismissed: Boolean
        get() = prefs.getBoolean(KEY_SETUP_GUIDE_DISMISSED, false)
        set(value) = prefs.edit().putBoolean(KEY_SETUP_GUIDE_DISMISSED, value).apply()

    /** Count of finished watch sessions. */
    var completedSessions: Int
        get() = prefs.getInt(KEY_COMPLETED_SESSIONS, 0)
        set(value) = prefs.edit().putInt(KEY_COMPLETED_SESSIONS, value).apply()

    /** True once the review prompt has been requested. */
    var reviewRequested: Boolean
        get() = prefs.getBoolean(KEY_REVIEW_REQUESTED, false)
        set(value) = prefs.edit().putBoolean(KEY_REVIEW_REQUESTED, value).apply()

    /** True once the welcome dialog has been seen. */
    var welcomeSeen: Boolean
        get() = prefs.getBoolean(KEY_WELCOME_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_WELCOME_SEEN, value).apply()

    /** Time of the last update check; 0 when none has run. */
    var lastUpdateCheckAt: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply()

    /**
     * This reads the count and writes it plus one; apply() updates the in-memory value at once, so
     * the next read already sees it.
     */
    fun recordCompletedSession() { completedSessions += 1 }

    /**
     * Each preference is read at call time, so later changes do not reach a config that was
     * already built.
     */
    fun playerConfig(): PlayerConfig = PlayerConfig(profile, showSubtitles, addonBaseUrl)

    companion object {
        // These strings are the stored keys; renaming one loses the value saved under it.
        const val KEY_PROFILE = "profile"
        const val KEY_SHOW_SUBTITLES = "show_subtitles"
        const val KEY_ADDON_URL = "subtitles_addon_base_url"
        const val KEY_CINEMETA_URL = "cinemeta_base_url"
        const val KEY_UPDATE_MANIFEST_URL = "update_manifest_url"
        const val KEY_VIDEO_FILL = "video_fill"
        const val KEY_SETUP_GUIDE_DISMISSED = "setup_guide_dismissed"
        const val KEY_COMPLETED_SESSIONS = "completed_sessions"
        const val KEY_REVIEW_REQUESTED = "review_requested"
        const val KEY_WELCOME_SEEN = "welcome_seen"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check_at"
        /** Default for [videoFill]; false = whole-frame FIT. */
        const val DEFAULT_VIDEO_FILL = false

        // Matching is exact and case-sensitive, so null, "mild" or a removed profile name all fall
        // back to the default profile.
        fun profileFromName(name: String?): Profile =
            Profile.values().firstOrNull { it.name == name } ?: PlayerConfig.DEFAULT.profile

        /**
         * Long-form selector text.
         */
        fun label(profile: Profile): String = when (profile) {
            Profile.OFF -> "Off — no filtering"
            Profile.MILD -> "Mild — strong profanity, slurs and explicit sexual language"
            Profile.FAMILY -> "Family — Mild plus mild profanity and religious exclamations"
            Profile.STRICT -> "Strict — Family plus crude and suggestive language"
        }
    }
}
