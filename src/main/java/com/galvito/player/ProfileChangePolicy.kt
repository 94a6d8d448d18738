/*
 * Picks the reaction to a new profile, checking cases in order; the first match wins.
 */
package com.galvito.player

import com.galvito.core.filter.Profile

internal object ProfileChangePolicy {
    fun decide(
        mode: FilterMode,
        current: Profile,
        newProfile: Profile,
        hasUsableTextTrack: Boolean,
        hasCachedCues: Boolean,
    ): ProfileChangeAction = when {
        newProfile == current -> ProfileChangeAction.NoOp
        newProfile == Profile.OFF -> ProfileChangeAction.SetOff
        // Checked before cached cues, so RebuildEmbedded wins whenever a usable track and cues
        // both exist.
        mode is FilterMode.Embedded || hasUsableTextTrack -> ProfileChangeAction.RebuildEmbedded
        hasCachedCues -> ProfileChangeAction.RebuildTimeline
        else -> ProfileChangeAction.ResolveViaNetwork
    }
}
