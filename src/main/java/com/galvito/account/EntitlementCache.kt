package com.galvito.account

/**
 * Converts entitlements to and from their cached form and computes device limits.
 */
internal object EntitlementCache {
    // How long a cached entitlement is trusted without a fresh check (7 days)
    const val GRACE_MS: Long = 7L * 24 * 60 * 60 * 1000

    const val PREMIUM_ENTITLEMENT = "familyfilter_premium"

    // Each active add-on entitlement adds one device slot
    val ADD_ON_ENTITLEMENTS = listOf("device_slot_4", "device_slot_5", "device_slot_6")
    const val INCLUDED_DEVICES: Int = 3
    const val MAX_DEVICES: Int = 6

    fun toCached(entitlement: Entitlement, nowMs: Long): CachedEntitlement? = when (entitlement) {
        is Entitlement.Active -> CachedEntitlement(
            active = true,
            expiresAt = entitlement.expiresAt,
            deviceLimit = entitlement.deviceLimit,
            source = entitlement.source,
            reason = null,
            cachedAtMs = nowMs,
            isTrial = entitlement.isTrial,
        )
        is Entitlement.Inactive -> CachedEntitlement(
            active = false,
            expiresAt = null,
            deviceLimit = 0,
            source = "",
            reason = entitlement.reason,
            cachedAtMs = nowMs,
        )
        Entitlement.Unknown -> null // Unknown is not cached
    }

    /**
     * Restores an entitlement from the cache; an active one only while unexpired and within the grace period.
     */
    fun fromCached(cached: CachedEntitlement?, nowMs: Long): Entitlement {
        if (cached == null) return Entitlement.Unknown
        // An inactive snapshot stays inactive at any age; grace and expiry only gate active ones.
        if (!cached.active) return Entitlement.Inactive(cached.reason ?: "no active subscription")
        // Expiry is checked first, and expiresAt equal to nowMs already counts as expired; a null
        // expiresAt never expires.
        cached.expiresAt?.let { if (it <= nowMs) return Entitlement.Inactive("subscription expired") }
        if (!isWithinGrace(cached.cachedAtMs, nowMs)) {
            return Entitlement.Inactive("offline for more than 7 days - connect to check the subscription")
        }
        return Entitlement.Active(cached.expiresAt, cached.deviceLimit, cached.source, cached.isTrial)
    }

    /**
     * Included devices plus one per active add-on, capped at [MAX_DEVICES].
     */
    fun deviceLimitFor(activeEntitlementIds: Set<String>): Int {
        // Only the listed add-on ids count, each once; e.g. device_slot_4 and device_slot_6 give 2
        // + 3 = 5.
        val purchasedDevices = ADD_ON_ENTITLEMENTS.count { it in activeEntitlementIds }
        return (purchasedDevices + INCLUDED_DEVICES).coerceAtMost(MAX_DEVICES)
    }

    /**
     * True if the cache age is non-negative and below [GRACE_MS].
     */
    fun isWithinGrace(cachedAtMs: Long, nowMs: Long): Boolean {
        val aging = nowMs - cachedAtMs
        // until excludes GRACE_MS, so an age of exactly 7 days is out; a negative age, nowMs
        // before cachedAtMs, is also out.
        return aging in 0 until GRACE_MS
    }
}
