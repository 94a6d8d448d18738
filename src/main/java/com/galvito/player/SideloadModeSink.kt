package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sideloads the subtitles once, when the flag is set and the mode is
 * [FilterMode.Timeline].
 */
internal class SideloadModeSink(
    private val activity: PlayerActivity,
    private val exo: ExoPlayer
) : FlowCollector<Pair<FilterMode, Boolean>> {

    override suspend fun emit(value: Pair<FilterMode, Boolean>) {
        val (mode, ready) = value
        // Needs both the flag and Timeline mode; skipped once subtitlesSideloaded is true.
        if (ready && mode is FilterMode.Timeline && !activity.subtitlesSideloaded) {
            // mode is smart-cast to Timeline here.
            activity.sideload(exo, mode)
        }
    }
}
