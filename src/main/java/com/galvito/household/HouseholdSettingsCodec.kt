/*
 * Converts household settings to and from a string-keyed map, storing enums as lowercase names and
 * stamping each write with an editor and a schema version.
 */
package com.galvito.household

import com.galvito.core.filter.Profile
import java.util.Locale

object HouseholdSettingsCodec {

    // Field names of the stored settings document.
    const val FIELD_PROFILE = "profile"
    const val FIELD_SHOW_SUBTITLES = "showSubtitles"
    const val FIELD_AUTO_PLAY_NEXT = "autoPlayNext"
    const val FIELD_ON_FINISH = "onFinish"
    const val FIELD_UPDATED_AT = "updatedAt"
    const val FIELD_UPDATED_BY = "updatedBy"
    const val FIELD_SCHEMA_VERSION = "schemaVersion"
    const val SCHEMA_VERSION = 1L

    /**
     * Locale.ROOT keeps names the same across device locales, so SUGGESTIONS becomes suggestions.
     */
    fun wireName(p: Profile): String = p.name.lowercase(Locale.ROOT)

    fun wireName(f: OnFinish): String = f.name.lowercase(Locale.ROOT)

    /**
     * Matches wire names exactly, so null, other casing or unknown text yields null.
     */
    fun profileFromWire(wire: String?): Profile? =
        Profile.entries.firstOrNull { wireName(it) == wire }

    fun onFinishFromWire(wire: String?): OnFinish? =
        OnFinish.entries.firstOrNull { finish -> wireName(finish) == wire }

    /** Typed field extraction; malformed values fall back to defaults; missing/invalid
     *  `profile` or `showSubtitles` → null. */
    fun fromMap(data: Map<String, Any?>?): HouseholdSettings? {
        if (data == null) return null
        // A missing or unknown profile rejects the whole document.
        val profile = profileFromWire(data[FIELD_PROFILE] as? String) ?: return null
        // A string such as "true" fails the cast, so the document is rejected.
        val showSubtitles = data[FIELD_SHOW_SUBTITLES] as? Boolean ?: return null
        // Optional fields take the data class defaults from a throwaway instance, updatedAt
        // accepts any Number, and a blank updatedBy becomes null.
        return HouseholdSettings(
            profile = profile,
            showSubtitles = showSubtitles,
            autoPlayNext = (data[FIELD_AUTO_PLAY_NEXT] as? Boolean)
                ?: HouseholdSettings(profile, showSubtitles).autoPlayNext,
            onFinish = onFinishFromWire(data[FIELD_ON_FINISH] as? String)
                ?: HouseholdSettings(profile, showSubtitles).onFinish,
            updatedAtMs = (data[FIELD_UPDATED_AT] as? Number)?.toLong(),
            updatedBy = (data[FIELD_UPDATED_BY] as? String)?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Uses the updatedBy argument rather than s.updatedBy, and writes no updatedAt.
     */
    fun toMap(s: HouseholdSettings, updatedBy: String): Map<String, Any> = mapOf(
        FIELD_PROFILE to wireName(s.profile),
        FIELD_SHOW_SUBTITLES to s.showSubtitles,
        FIELD_AUTO_PLAY_NEXT to s.autoPlayNext,
        FIELD_ON_FINISH to wireName(s.onFinish),
        FIELD_UPDATED_BY to updatedBy,
        FIELD_SCHEMA_VERSION to SCHEMA_VERSION,
    )
}
