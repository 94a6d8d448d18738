/*
 * Hosts the TV activation flow: it initializes the shared account graph, builds a controller from
 * its link, account and entitlement repositories, and starts it before composing. Each emitted
 * state is rendered, and reaching Linked closes the screen after a short pause.
 */
package com.galvito.account.ui.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.galvito.account.AccountGraph
import kotlinx.coroutines.delay

/**
 * The activation screen: shows the link code, counting down.
 */
class ActivationActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen must work when launched on its own too.
        AccountGraph.init(this)

        // A new controller is built on every onCreate, so recreating the activity begins a fresh
        // code cycle; lifecycleScope cancels its loop on destroy.
        val controller = ActivationController(
            scope = lifecycleScope,
            links = AccountGraph.links,
            accounts = AccountGraph.accounts,
            entitlements = AccountGraph.entitlements,
        )
        controller.start()

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Collection pauses while the activity is below STARTED.
                val state by controller.state.collectAsStateWithLifecycle()
                ActivationScreen(state)
                if (state is ActivationUiState.Linked) {
                    // Brief confirmation, then we go away.
                    LaunchedEffect(Unit) {
                        // With LINKED_DWELL_MS at 1500, the confirmation stays visible for 1.5 s
                        // before finish().
                        delay(LINKED_DWELL_MS)
                        finish()
                    }
                }
            }
        }
    }

    private companion object {
        const val LINKED_DWELL_MS = 1500L
    }
}
