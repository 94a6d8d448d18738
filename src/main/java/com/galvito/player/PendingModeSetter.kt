/*
 * Sets the model's mode to Pending, wrapping each received resolve step.
 */
package com.galvito.player

import com.galvito.subtitles.ResolveStep

private class PendingModeSetter(private val model: PlayerViewModel) : (ResolveStep) -> Unit {
    override fun invoke(step: ResolveStep) = model.setMode(FilterMode.Pending(step))
}
