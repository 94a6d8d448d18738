package com.galvito.account.ui.phone

import android.app.Activity
import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide state holder for the "Sign in with Google" flow. An object
 * rather than a ViewModel, so its state isn't scoped to any one screen.
 */
object GoogleSignInFlow {

    /**
     * Shared across screens, so a Failed outcome stays until clear() or the next run.
     */
    private val _state = MutableStateFlow<GoogleSignInOutcome>(GoogleSignInOutcome.Idle)
    val state: StateFlow<GoogleSignInOutcome> = _state.asStateFlow()

    suspend fun run(
        activity: Activity,
        accounts: AccountRepository,
        devices: DeviceRepository,
        entitlements: EntitlementRepository,
        deviceKind: String,
        deviceName: String,
    ): Result<Unit> {
        // Set before the suspending call, so observers see Busy for the whole attempt. The object
        // is process-wide, so concurrent runs share this state and the last to finish sets it.
        _state.value = GoogleSignInOutcome.Busy
        val result = try {
            signInWithGoogleAndRegister(
                activity = activity,
                accounts = accounts,
                devices = devices,
                entitlements = entitlements,
                deviceKind = deviceKind,
                deviceName = deviceName,
            )
        } finally {
            // A cancelled or throwing attempt ends here too, so no button stays busy after it.
            _state.value = GoogleSignInOutcome.Idle
        }
        _state.value = outcomeFor(result)
        return result
    }

    fun outcomeFor(result: Result<Unit>): GoogleSignInOutcome =
        if (result.isSuccess) {
            // Success resets to Idle rather than a dedicated signed-in state.
            GoogleSignInOutcome.Idle
        } else {
            // Non-null for a failed Result; the safe call below only satisfies the nullable type.
            val throwable = result.exceptionOrNull()
            GoogleSignInOutcome.Failed(
                message = googleSignInError(throwable),
                deviceLimitReached = isDeviceLimitMessage(throwable?.message),
            )
        }

    /**
     * Also overwrites Busy if an attempt is still running.
     */
    fun clear() {
        _state.value = GoogleSignInOutcome.Idle
    }
}
