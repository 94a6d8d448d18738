package com.galvito.player

import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Lambda

/**
 * Forwards each volume unchanged to the ExoPlayer captured at construction.
 */
internal class PlayerActivityRetryVolume(private val exo: ExoPlayer) : Lambda<Unit>(1), (Float) -> Unit {
    override fun invoke(volume: Float) { exo.setVolume(volume) }
}
