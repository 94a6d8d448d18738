package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Mode/subtitle-toggle sideload sync, run from [PlayerActivity]'s playback loops.
 */

/** Forwards each distinct (mode, showSubtitles) pair from the UI state to [SideloadModeSink]. */
internal suspend fun PlayerActivity.collectSideloadModes(exo: ExoPlayer) {
    // Pairs compare by value, so a change in mode or subtitles alone still passes through.
    ModeSubtitlesFlow(viewModel.ui)
        .distinctUntilChanged()
        .collect(SideloadModeSink(this, exo))
}
