/*
 * Takes settings and forwards only showSubtitles to the wrapped collector, mirroring
 * ShowSubtitlesFlow on the collecting side.
 */
package com.galvito.player

import com.galvito.household.HouseholdSettings
import kotlinx.coroutines.flow.FlowCollector

private class ShowSubtitlesMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<HouseholdSettings> {
    override suspend fun emit(value: HouseholdSettings) = collector.emit(value.showSubtitles)
}
