/*
 * Exposes just the profile from each household settings value emitted by the source flow.
 */
package com.galvito.player

import com.galvito.core.filter.Profile
import com.galvito.household.HouseholdSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class ProfileFlow(private val source: Flow<HouseholdSettings>) : Flow<Profile> by source.map({ it.profile })
