/*
 * Sets the given volume directly on the ExoPlayer held since construction.
 */
package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer

internal class PlayerActivityStartVolume(private val exo: ExoPlayer) : (Float) -> Unit {
    override fun invoke(volume: Float) { exo.setVolume(volume) }
}
