package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The progress-tick loop of [PlayerActivity]'s playback loops — while playing, re-evaluates the
 * schedule and reports progress at a cadence tied to the next cut; while paused it only reports
 * progress.
 */
internal suspend fun CoroutineScope.runPlaybackTicks(activity: PlayerActivity, exo: ExoPlayer) {
    while (isActive) {
        // Paused skips schedule evaluation, and the null falls back to the fixed 250 ms tick.
        val nextCutMs = if (exo.isPlaying) activity.evaluateNow() else null
        activity.viewModel.onProgress(exo.currentPosition, exo.duration, exo.isPlaying)
        // Next cut 1,100 ms at position 1,000 sleeps 100 ms; 5 ms ahead clamps to 20, 900 ms to
        // 250.
        val intervalMs = intervalFor(nextCutMs, exo.currentPosition)
        delay(intervalMs)
    }
}

/** Clamped look-ahead interval, or a fixed tick while paused/nothing is ahead. */
private fun intervalFor(nextCutMs: Long?, position: Long): Long =
    if (nextCutMs != null && nextCutMs > position) {
        (nextCutMs - position).coerceIn(20L, 250L)
    } else {
        250L
    }
