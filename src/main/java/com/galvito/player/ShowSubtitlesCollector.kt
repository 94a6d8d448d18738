/*
 * Passes each emitted show-subtitles flag straight to the model's setShowSubtitles.
 */
package com.galvito.player

import kotlinx.coroutines.flow.FlowCollector

private class ShowSubtitlesCollector(private val model: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = model.setShowSubtitles(value)
}
