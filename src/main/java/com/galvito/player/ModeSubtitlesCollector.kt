package com.galvito.player

import kotlinx.coroutines.flow.FlowCollector

/**
 * Terminal collector for [ModeSubtitlesFlow]: forwards each [PlayerUiState] downstream as its
 * [FilterMode] paired with [PlayerUiState.showSubtitles].
 */
internal class ModeSubtitlesCollector(
    private val collector: FlowCollector<Pair<FilterMode, Boolean>>,
) : FlowCollector<PlayerUiState> {
    /**
     * Suspends until the downstream collector accepts the pair, so it sets the pace of upstream
     * emission.
     */
    override suspend fun emit(value: PlayerUiState) =
        collector.emit(value.mode to value.showSubtitles)
}
