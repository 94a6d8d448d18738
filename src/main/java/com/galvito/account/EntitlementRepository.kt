package com.galvito.account

import kotlinx.coroutines.flow.StateFlow

/**
 * Source of the account's entitlement.
 */
interface EntitlementRepository {

    /**
     * Current entitlement.
     */
    val entitlement: StateFlow<Entitlement>

    /**
     * Fetches the entitlement again.
     */
    suspend fun refresh(): Entitlement
    /** Same as [refresh]. */
    suspend fun refetch(): Entitlement = refresh()

    /**
     * Entitlement from the cache, honouring the offline grace period.
     */
    fun cachedOrGrace(): Entitlement
}
