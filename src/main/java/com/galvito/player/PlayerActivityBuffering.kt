package com.galvito.player

import kotlin.jvm.internal.Lambda

/** True while the player is buffering. */
internal class PlayerActivityBuffering(private val activity: PlayerActivity) : Lambda<Boolean>(0), () -> Boolean {
    /**
     * Reads the latest value on each call; nothing is cached here.
     */
    override fun invoke(): Boolean = activity.viewModel.ui.value.buffering
}
