package com.galvito.account

/**
 * Storage for the cached entitlement.
 */
interface EntitlementStore {
    /**
     * Null means nothing is cached; fromCached turns it into Unknown.
     */
    fun read(): CachedEntitlement?
    fun write(value: CachedEntitlement)
    fun clear()
}
