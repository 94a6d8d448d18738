package com.galvito.player


/** True while the player is buffering. */
internal class PlayerActivityBuffering(private val activity: PlayerActivity) : () -> Boolean {
    /**
     * Reads the latest value on each call; nothing is cached here.
     */
    override fun invoke(): Boolean = activity.viewModel.ui.value.buffering
}
