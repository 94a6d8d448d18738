/*
 * Accepts household settings and hands only their profile to the wrapped collector, the
 * collector-side counterpart of ProfileFlow.
 */
package com.galvito.player

import com.galvito.core.filter.Profile
import com.galvito.household.HouseholdSettings
import kotlinx.coroutines.flow.FlowCollector

private class ProfileMapCollector(private val collector: FlowCollector<Profile>) : FlowCollector<HouseholdSettings> {
    override suspend fun emit(value: HouseholdSettings) = collector.emit(value.profile)
}
