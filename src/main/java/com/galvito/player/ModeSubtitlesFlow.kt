package com.galvito.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream of the mode/subtitle-toggle sideload sync in [PlayerActivity] — maps each
 * [PlayerUiState] emission to its [FilterMode] and [PlayerUiState.showSubtitles] together.
 */
internal class ModeSubtitlesFlow(
    private val upstream: Flow<PlayerUiState>,
) : Flow<Pair<FilterMode, Boolean>> {
    /**
     * Each collect call starts a fresh collection of upstream, and nothing is shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Pair<FilterMode, Boolean>>) =
        upstream.collect(ModeSubtitlesCollector(collector))
}
