package com.galvito.player


/** True while the filter mode is pending or the player is buffering. */
internal class PlayerActivityPendingOrBuffering(private val activity: PlayerActivity) : () -> Boolean {
    /**
     * Reads ui.value once, so both checks see the same snapshot.
     */
    override fun invoke(): Boolean { val ui = activity.viewModel.ui.value; return ui.mode is FilterMode.Pending || ui.buffering }
}
