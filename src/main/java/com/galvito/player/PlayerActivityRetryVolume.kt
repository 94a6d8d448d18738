/*
 * Forwards every volume value unchanged to the ExoPlayer given at construction.
 */
package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer

internal class PlayerActivityRetryVolume(private val exo: ExoPlayer) : (Float) -> Unit {
    override fun invoke(volume: Float) { exo.setVolume(volume) }
}
