package com.galvito.account

/**
 * Persisted snapshot of the last known entitlement, taken at [cachedAtMs].
 */
data class CachedEntitlement(
    val active: Boolean,
    val expiresAt: Long?,
    val deviceLimit: Int,
    val source: String,
    val reason: String?,
    val cachedAtMs: Long,
    val isTrial: Boolean = false,
)
