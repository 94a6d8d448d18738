/*
 * Maps each DevicesEvent to a new DevicesUiState by copying the old state and changing only the
 * affected fields; it has no side effects, so DevicesPresenter can run it inside its state update.
 */
package com.galvito.account.ui.phone

import com.galvito.account.Entitlement

/** Pure state transition: (state, event) -> state. */
object DevicesReducer {
    /**
     * Any entitlement that isn't Entitlement.Active falls back to a limit of 3, the same as the
     * state default.
     */
    fun reduce(state: DevicesUiState, event: DevicesEvent): DevicesUiState = when (event) {
        is DevicesEvent.DevicesLoaded ->
            state.copy(isLoading = false, devices = event.devices)
        is DevicesEvent.EntitlementChanged ->
            state.copy(deviceLimit = (event.entitlement as? Entitlement.Active)
                ?.deviceLimit ?: 3)
        is DevicesEvent.RemoveClicked ->
            state.copy(confirmRemoveDeviceId = event.deviceId)
        DevicesEvent.RemoveCancelled ->
            state.copy(confirmRemoveDeviceId = null)
        is DevicesEvent.RemoveStarted ->
            state.copy(
                confirmRemoveDeviceId = null,
                removeInProgressId = event.deviceId,
                error = null,
            )
        is DevicesEvent.RemoveFinished -> state.copy(
            removeInProgressId = null,
            // A successful removal leaves no error.
            error = event.result.exceptionOrNull()
                ?.toCallableErrorMessage("removeDevice")?.text,
        )
    }
}
