package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Enforce the gate while the player is on-screen: each distinct filter mode
 * either allows playback (evaluating or unmuting) or pauses and mutes.
 */
internal class GateJobLoop(
    private val activity: PlayerActivity,
    private val exo: ExoPlayer
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.ui
            .map { it.mode }
            .distinctUntilChanged()
            .collect { mode ->
                if (mode.allowsPlayback) {
                    // Timeline mode runs an evaluation instead of unmuting directly.
                    if (mode is FilterMode.Timeline) activity.evaluateNow()
                    else activity.applyMute(false)
                    exo.playWhenReady = true
                } else {
                    // A blocked mode both pauses and mutes.
                    exo.playWhenReady = false
                    activity.applyMute(true)
                }
            }
    }
}
