package com.galvito.player

import android.net.Uri

import kotlinx.coroutines.flow.FlowCollector

/**
 * Terminal collector for [PlayerActivity]'s view-model effects: switches streams, finishes with a
 * result, or hands the given URI off to Stremio.
 */
internal class PlayerEffectCollector(
    private val activity: PlayerActivity,
) : FlowCollector<PlayerEffect> {
    /**
     * Effects are handled one at a time, in emit order, within the collecting coroutine.
     */
    override suspend fun emit(value: PlayerEffect) {
        // Uri.parse does not validate, so a malformed string still reaches openInStremio.
        when (value) {
            is PlayerEffect.SwitchTo -> activity.switchTo(value.request)
            is PlayerEffect.FinishWithResult -> activity.finishWithResult(value.exit)
            is PlayerEffect.OpenInStremio -> {
                // Leaving for Stremio hands back what an explicit leave does, position included.
                activity.setHandBackResult(HandBack.Exit.EXPLICIT)
                activity.openInStremio(Uri.parse(value.uri))
            }
        }
    }
}
