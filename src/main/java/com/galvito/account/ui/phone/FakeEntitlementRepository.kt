/*
 * Keeps one Entitlement in a StateFlow set at construction; nothing in this class writes to it
 * afterward, so every read sees that value.
 */
package com.galvito.account.ui.phone

import com.galvito.account.Entitlement
import com.galvito.account.EntitlementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory [EntitlementRepository]. Holds a single fixed entitlement that
 * never changes.
 */
class FakeEntitlementRepository(
    initial: Entitlement = Entitlement.Inactive("not signed in"),
) : EntitlementRepository {

    private val _entitlement = MutableStateFlow(initial)
    override val entitlement: StateFlow<Entitlement> = _entitlement.asStateFlow()

    /**
     * No lookup happens, so this returns exactly what cachedOrGrace returns.
     */
    override suspend fun refresh(): Entitlement = _entitlement.value

    override fun cachedOrGrace(): Entitlement = _entitlement.value
}
