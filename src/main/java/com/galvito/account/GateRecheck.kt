package com.galvito.account

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ongoing entitlement re-verification for users already in the app.
 *
 * Each check is armed after [INTERVAL_MS], with the cadence stretching to
 * [IDLE_INTERVAL_MS] once [CHECKS_BEFORE_IDLE] automatic checks have run
 * since the last reset.
 *
 * [onResult] fires on every check outcome. The loop stops itself after
 * any decision that is not [GateDecision.BlockedNoEntitlement].
 *
 * The count resets whenever a check is triggered by hand ([checkNow]);
 * a check that comes due by timer adds one to it.
 */
class GateRecheck(
    private val check: suspend () -> GateDecision,
    private val onResult: (GateDecision) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Conflated, so repeated nudges collapse into one pending request and trySend never has to
     * wait for room.
     */
    private val nudges = Channel<Unit>(Channel.CONFLATED)
    private var running: Job? = null

    /**
     * True from a check starting until it has returned or thrown. A nudge is
     * refused while this is true.
     */
    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /** Epoch millis of the last check that reached a decision; null until one has. */
    private val _lastCheckedAt = MutableStateFlow<Long?>(null)
    val lastCheckedAt: StateFlow<Long?> = _lastCheckedAt.asStateFlow()

    /** Re-arm the regime and check now; a no-op while a check is already running. */
    fun checkNow() {
        if (!_checking.value) nudges.trySend(Unit)
    }

    /**
     * Stop the running loop, if any. The interrupted check is abandoned with no
     * decision.
     */
    fun stop() {
        running?.cancel()
        running = null
        // Cleared here as well so the flag reads false as soon as stop returns.
        _checking.value = false
    }

    /** Runs until cancelled, or until a check stops the loop on its own. */
    suspend fun run() {
        val job = currentCoroutineContext()[Job]
        running = job
        try {
            var automaticChecksSinceReset = 0
            while (true) {
                // A nudge ends the wait early and yields Unit; a timeout yields null, which marks
                // the check as automatic.
                val requested = withTimeoutOrNull(delayFor(automaticChecksSinceReset)) {
                    nudges.receive()
                }
                // Example: after 20 timer checks the wait becomes 120 s; one checkNow sets the
                // count to 0, restoring 30 s waits.
                automaticChecksSinceReset = if (requested != null) 0 else automaticChecksSinceReset + 1
                _checking.value = true
                val decision = try {
                    check()
                } finally {
                    // Cleared whether or not the check threw (cancellation included).
                    _checking.value = false
                }
                // Reached only when check returned; if it throws, the exception leaves run and
                // ends the loop.
                _lastCheckedAt.value = now()
                // Drop a nudge that arrived while the check was in flight.
                nudges.tryReceive()
                onResult(decision)
                // Only a blocked-without-entitlement decision keeps the loop polling.
                if (decision !is GateDecision.BlockedNoEntitlement) return
            }
        } finally {
            // Only clear the registration if it is still ours; a newer run()
            // may have replaced it.
            if (running === job) running = null
        }
    }

    companion object {
        const val INTERVAL_MS = 30_000L
        const val IDLE_INTERVAL_MS = 120_000L
        const val CHECKS_BEFORE_IDLE = 20

        /** The delay to arm before the next check, given how many automatic checks have run since the last reset. */
        fun delayFor(automaticChecksSoFar: Int): Long =
            if (automaticChecksSoFar < CHECKS_BEFORE_IDLE) INTERVAL_MS else IDLE_INTERVAL_MS
    }
}
