package com.galvito.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvito.account.ui.AccessGateScreen
import com.galvito.account.ui.GatePrompt

/**
 * The Compose content built in [PlayerActivity.onCreate]: the player once it is ready,
 * otherwise the access gate.
 */
@Composable
internal fun PlayerActivityOnCreateContent(activity: PlayerActivity) {
    // This is collected before the branch, so ui changes recompose this content even while the
    // gate is shown.
    val ui by activity.viewModel.ui.collectAsStateWithLifecycle()
    if (activity.playerReady) {
        PlayerScreen(activity.player, ui, activity.touchActions, activity.isTouchDevice)
    } else {
        val activationState by activity.activation.state.collectAsStateWithLifecycle()
        val lastRecheckMs by activity.gateRecheck.lastCheckedAt.collectAsStateWithLifecycle()
        val gatePrompt = GatePrompt.forDecision(activity.gateDecision, activity.isTouchDevice)
        // Rechecking runs only while the prompt asks for it and the household is not being left.
        if (gatePrompt != null && gatePrompt.rechecks && !activity.leavingHousehold) {
            // Keyed on Unit, the effect starts once when it enters composition and is cancelled
            // once the condition turns false.
            LaunchedEffect(Unit, PlayerActivityOnCreateRecheckEffect(activity))
        }
        // Each action gets a new wrapper on every run.
        AccessGateScreen(
            activity.gateDecision, activationState, activity.isTouchDevice, lastRecheckMs,
            CheckNowAction(activity.gateRecheck), PlayerActivityOnCreateSignIn(activity),
            PlayerActivityOnCreatePaywall(activity), PlayerActivityOnCreateClose(activity),
            onLinkDifferentAccount = PlayerActivityOnCreateLinkAccount(activity),
            actionError = activity.leaveError,
        )
    }
}
