package com.galvito.account.ui.tv

import android.util.Log
import com.galvito.account.AccountRepository
import com.galvito.account.EntitlementRepository
import com.galvito.account.LinkPoll
import com.galvito.account.LinkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Platform-neutral state machine behind the activation screen:
 * create a code, show it, count down, poll, hand off.
 *
 * The composable renders what this exposes.
 */
class ActivationController(
    private val scope: CoroutineScope,
    private val links: LinkRepository,
    private val accounts: AccountRepository,
    private val entitlements: EntitlementRepository,
    private val now: () -> Long = System::currentTimeMillis,
) {

    private val _state = MutableStateFlow<ActivationUiState>(ActivationUiState.Creating)
    val state: StateFlow<ActivationUiState> = _state.asStateFlow()

    private var job: Job? = null

    /** Begins the code cycle, unless it is already running. */
    fun start() {
        // Prevents two loops writing the same state flow.
        if (job?.isActive == true) return
        _state.value = ActivationUiState.Creating
        job = scope.launch { run() }
    }

    /** Stops the cycle. */
    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun run() {
        // Each pass issues a fresh code; only cancellation or a successful link ends the loop.
        // stop() cancels the job, which throws out of delay().
        while (scope.isActive) {
            _state.value = ActivationUiState.Creating
            val created = links.createLinkCode().getOrElse { cause ->
                // Show a calm retry, not a crash.
                Log.w(TAG, "could not create a link code", cause)
                _state.value = ActivationUiState.Failed("Could not reach GalviTo. Retrying…")
                delay(RETRY_MS)
                continue
            }
            // Show the code at once instead of after the first one-second tick.
            showWaiting(created.code, created.expiresAt)

            var tick = 0
            while (scope.isActive) {
                delay(TICK_MS)
                tick++
                showWaiting(created.code, created.expiresAt)
                // Expiry is checked before polling, so a lapsed code is never polled; break
                // returns to the outer loop for a new code.
                if (ActivationCountdown.isExpired(created.expiresAt, now())) break

                // With 1 s ticks this polls at 3 s, 6 s, 9 s and so on after the code appears.
                if (tick % TICKS_PER_POLL == 0) {
                    // A network blip mid-poll is not actionable; the
                    // next tick tries again.
                    val poll = links.pollLinkCode(created.code, created.secret).getOrNull()
                        ?: continue
                    when (poll) {
                        LinkPoll.Pending -> Unit
                        LinkPoll.Expired -> break
                        is LinkPoll.Claimed -> {
                            val signedIn = accounts.signInWithCustomToken(poll.customToken)
                            if (signedIn.isFailure) {
                                // Log the reason and start again with a
                                // new code; never present success.
                                Log.w(TAG, "custom token sign-in failed", signedIn.exceptionOrNull())
                                _state.value = ActivationUiState.Failed("Sign-in failed. Starting again…")
                                delay(RETRY_MS)
                                break
                            }
                            // Best-effort: a failed refresh is ignored.
                            runCatching { entitlements.refresh() }
                            _state.value = ActivationUiState.Linked
                            // Leaving run() completes the job, so Linked stays the final state and
                            // a later start() begins a new cycle.
                            return
                        }
                    }
                }
            }
        }
    }

    private fun showWaiting(code: String, expiresAt: Long) {
        _state.value = ActivationUiState.Waiting(
            code = code,
            expiresAt = expiresAt,
            remainingMs = ActivationCountdown.remainingMs(expiresAt, now()),
        )
    }

    private companion object {
        const val TAG = "FFAccount"
        const val TICK_MS = 1_000L
        const val RETRY_MS = 5_000L

        /** Poll every 3 ticks — 3 s — while showing a 1 s clock. */
        const val TICKS_PER_POLL = 3
    }
}
