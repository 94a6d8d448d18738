/*
 * Loop that periodically saves the resume position until its scope is cancelled, skipping ticks
 * while paused.
 */
package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Save the resume position every 10 seconds while [exo] is playing. */
internal class ResumeSaveLoop(
    private val exo: ExoPlayer,
    private val activity: PlayerActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // Waits before checking, so the first save comes no sooner than 10 seconds after
            // start.
            delay(10_000)
            if (exo.isPlaying) activity.saveResumePosition(exo)
        }
    }
}
