/*
 * Assembles a ProbeState from four probes and from the running flag and last error held on
 * ProbeForegroundService, and exposes it as a read-only StateFlow. A loop in viewModelScope
 * rebuilds the snapshot on a fixed interval. The mute, unmute and service start/stop actions run
 * their side effect first and then publish a fresh snapshot.
 */
package com.galvito.diagnostics

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the live [ProbeState], refreshed by polling every 500 ms.
 */
class ProbeViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceProbe = DeviceProbe(application)
    private val permissionProbe = PermissionProbe(application)
    private val audioProbe = AudioProbe(application)
    private val mediaProbe = MediaProbe(application)

    /**
     * Calling snapshot() here needs the four probe fields above to be set first, because property
     * initialisers run in declaration order.
     */
    private val _state = MutableStateFlow(snapshot())
    val state: StateFlow<ProbeState> = _state.asStateFlow()

    init {
        // The loop ends only when viewModelScope is cancelled as the ViewModel is cleared, and
        // delay is where that cancellation takes effect.
        viewModelScope.launch {
            while (true) {
                _state.value = snapshot()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    fun mute() {
        audioProbe.mute()
        // Reflect immediately instead of waiting for the next poll.
        _state.value = snapshot()
    }

    fun unmute() {
        audioProbe.unmute()
        _state.value = snapshot()
    }

    fun startForegroundService() {
        ProbeForegroundService.start(getApplication())
        _state.value = snapshot()
    }

    fun stopForegroundService() {
        ProbeForegroundService.stop(getApplication())
        _state.value = snapshot()
    }

    fun listenerSettingsIntent(): Intent = permissionProbe.listenerSettingsIntent()

    private fun snapshot(): ProbeState = ProbeState(
        device = deviceProbe.read(),
        permissions = permissionProbe.read(),
        audio = audioProbe.read(),
        media = mediaProbe.read(),
        foregroundServiceRunning = ProbeForegroundService.isRunning,
        foregroundServiceError = ProbeForegroundService.lastError,
    )

    private companion object {
        const val REFRESH_INTERVAL_MS = 500L
    }
}
