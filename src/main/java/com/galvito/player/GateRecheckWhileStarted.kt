package com.galvito.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Launched from [PlayerActivity.onCreate], like [collectPlayerEffects] — runs the gate recheck
 * each time the activity reaches STARTED, cancelling it when the activity stops.
 */
internal suspend fun PlayerActivity.recheckGateWhileStarted() {
    // Suspends until the activity is destroyed, and run starts fresh on every return to STARTED.
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        gateRecheck.run()
    }
}
