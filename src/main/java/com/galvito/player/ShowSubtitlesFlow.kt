/*
 * Narrows the source settings flow to just its showSubtitles flag per emission.
 */
package com.galvito.player

import com.galvito.household.HouseholdSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class ShowSubtitlesFlow(private val source: Flow<HouseholdSettings>) : Flow<Boolean> by source.map({ it.showSubtitles })
