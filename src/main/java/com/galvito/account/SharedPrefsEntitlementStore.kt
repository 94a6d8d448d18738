/*
 * Keeps a CachedEntitlement as separate keys in a private SharedPreferences file, with read and
 * write mirroring each other key by key. The presence of the cachedAt key marks whether a cache
 * exists at all. A null expiresAt is stored as NO_EXPIRY, because SharedPreferences cannot hold a
 * null long.
 */
package com.galvito.account

import android.content.Context
import android.content.SharedPreferences

/**
 * Cache of the last known entitlement, kept in plain SharedPreferences.
 */
class SharedPrefsEntitlementStore(context: Context) : EntitlementStore {

    private val prefs = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun read(): CachedEntitlement? {
        // A missing cachedAt key means nothing was written or the store was cleared, so null is
        // returned instead of an entry built from defaults.
        if (!prefs.contains(KEY_CACHED_AT)) return null
        return CachedEntitlement(
            active = prefs.getBoolean(KEY_ACTIVE, false),
            expiresAt = prefs.getLong(KEY_EXPIRES_AT, NO_EXPIRY).takeIf { it != NO_EXPIRY },
            deviceLimit = prefs.getInt(KEY_DEVICE_LIMIT, 3),
            source = prefs.getString(KEY_SOURCE, "") ?: "",
            reason = prefs.getString(KEY_REASON, null),
            cachedAtMs = prefs.getLong(KEY_CACHED_AT, 0L),
            isTrial = prefs.getBoolean(KEY_IS_TRIAL, false),
        )
    }

    override fun write(value: CachedEntitlement) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after write sees the new values.
        prefs.edit()
            .putBoolean(KEY_ACTIVE, value.active)
            .putLong(KEY_EXPIRES_AT, value.expiresAt ?: NO_EXPIRY)
            .putInt(KEY_DEVICE_LIMIT, value.deviceLimit)
            .putString(KEY_SOURCE, value.source)
            .putString(KEY_REASON, value.reason)
            .putLong(KEY_CACHED_AT, value.cachedAtMs)
            .putBoolean(KEY_IS_TRIAL, value.isTrial)
            .apply()
    }

    override fun clear() {
        // Removes every key, cachedAt included, so read returns null afterwards.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE = "familyfilter_entitlement"
        const val KEY_ACTIVE = "active"
        const val KEY_EXPIRES_AT = "expiresAt"
        const val KEY_DEVICE_LIMIT = "deviceLimit"
        const val KEY_SOURCE = "source"
        const val KEY_REASON = "reason"
        const val KEY_CACHED_AT = "cachedAt"
        const val KEY_IS_TRIAL = "isTrial"

        /** Stored in place of a null expiresAt. */
        const val NO_EXPIRY = -1L
    }
}
