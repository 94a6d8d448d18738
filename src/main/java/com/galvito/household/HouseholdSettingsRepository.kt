/*
 * Publishes settings as observable state and applies changes through a transform, returning a
 * Result.
 */
package com.galvito.household

import kotlinx.coroutines.flow.StateFlow

interface HouseholdSettingsRepository {
    val settings: StateFlow<HouseholdSettings>
    val isManagedRemotely: StateFlow<Boolean>
    suspend fun update(transform: (HouseholdSettings) -> HouseholdSettings): Result<Unit>
}
