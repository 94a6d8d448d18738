package com.galvito.player


/** What the view model asks [PlayerActivity] to do; handled by [PlayerEffectCollector]. */
sealed interface PlayerEffect {
    /** Play [request] in place of the current item. */
    data class SwitchTo(val request: PlaybackRequest) : PlayerEffect

    /** Leave playback and hand the result back to Stremio. */
    data class FinishWithResult(val exit: HandBack.Exit) : PlayerEffect

    /** Leave playback for this Stremio deep link. */
    data class OpenInStremio(val uri: String) : PlayerEffect
}
