package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Lambda

/**
 * Passes each volume straight to the captured ExoPlayer, unchanged.
 */
internal class PlayerActivityStartVolume(private val exo: ExoPlayer) : Lambda<Unit>(1), (Float) -> Unit {
    override fun invoke(volume: Float) { exo.setVolume(volume) }
}
