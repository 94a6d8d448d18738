/*
 * Forwards each emitted profile to the model's onProfileChanged, suspending until it returns.
 */
package com.galvito.player

import com.galvito.core.filter.Profile
import kotlinx.coroutines.flow.FlowCollector

private class ProfileCollector(private val model: PlayerViewModel) : FlowCollector<Profile> {
    override suspend fun emit(value: Profile) = model.onProfileChanged(value)
}
