package com.galvito.diagnostics.ui

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.galvito.diagnostics.ProbeViewModel

/** Hosts the diagnostics screen, opened from the Tools entry in Settings. */
class ProbeActivity : ComponentActivity() {

    /** Shows [ProbeScreen] over the probe's view model, which polls while the screen is up. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider.create(this)[ProbeViewModel::class]
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val state by viewModel.state.collectAsStateWithLifecycle()
                ProbeScreen(
                    state = state,
                    onMute = viewModel::mute,
                    onUnmute = viewModel::unmute,
                    onStartService = viewModel::startForegroundService,
                    onStopService = viewModel::stopForegroundService,
                    // Some devices have no such settings screen; the probe then says so.
                    onOpenListenerSettings = {
                        runCatching { startActivity(viewModel.listenerSettingsIntent()) }
                            .onFailure {
                                Log.w(TAG, "no notification access settings on this device", it)
                            }
                    },
                )
            }
        }
    }

    private companion object {
        const val TAG = "FFProbe"
    }
}
