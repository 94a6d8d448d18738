/*
 * Turns repository flows and user taps into DevicesUiState by passing every event through
 * DevicesReducer inside one MutableStateFlow update. Two coroutines started at construction keep
 * the device list and the device limit current. Removal takes two steps: a click records the
 * pending device id, and a confirmation reads that id, clears it and launches the repository call.
 */
package com.galvito.account.ui.phone

import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Presenter for the devices screen; owns the remove-confirm side effect. */
class DevicesPresenter(
    private val deviceRepository: DeviceRepository,
    private val entitlementRepository: EntitlementRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(DevicesUiState())
    val state: StateFlow<DevicesUiState> = _state.asStateFlow()

    init {
        scope.launch {
            deviceRepository.devices().collect { dispatch(DevicesEvent.DevicesLoaded(it)) }
        }
        scope.launch {
            entitlementRepository.entitlement.collect {
                dispatch(DevicesEvent.EntitlementChanged(it))
            }
        }
    }

    private fun dispatch(event: DevicesEvent) {
        // update retries the reducer if the value changed meanwhile, so events from the collectors
        // and from UI calls can't overwrite each other.
        _state.update { DevicesReducer.reduce(it, event) }
    }

    fun onRemoveClicked(deviceId: String) = dispatch(DevicesEvent.RemoveClicked(deviceId))

    fun onRemoveCancelled() = dispatch(DevicesEvent.RemoveCancelled)

    /** Fires the removeDevice callable for the device pending removal. */
    fun onRemoveConfirmed() {
        // Returns early when nothing is pending, such as after onRemoveCancelled or a second
        // confirm.
        val deviceId = _state.value.confirmRemoveDeviceId ?: return
        dispatch(DevicesEvent.RemoveStarted(deviceId))
        scope.launch {
            val result = deviceRepository.removeDevice(deviceId)
            dispatch(DevicesEvent.RemoveFinished(deviceId, result))
        }
    }
}
