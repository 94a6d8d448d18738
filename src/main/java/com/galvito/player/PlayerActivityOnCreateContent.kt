package com.galvito.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvito.account.ui.AccessGateScreen
import com.galvito.account.ui.GatePrompt
import kotlin.jvm.internal.Lambda

/**
 * The Compose content built in [PlayerActivity.onCreate]: the player once it is ready,
 * otherwise the access gate.
 */
internal class PlayerActivityOnCreateContent(private val activity: PlayerActivity) : Lambda<Unit>(2), (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
      // The body runs unless the changed bits mark the inputs unchanged and the composer is
      // skipping; in that case the whole group is skipped.
      if (((changed and 0b1011) != 0b0010) || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(-1296170320, changed, -1, "com.galvito.player.PlayerActivity.onCreate.<anonymous>.<anonymous> (PlayerActivity.kt:312)")
        }
        // This is collected before the branch, so ui changes recompose this content even while the
        // gate is shown.
        val ui by activity.viewModel.ui.collectAsStateWithLifecycle(null, null, null, composer, 8, 7)
        if (activity.playerReady) {
          // Each branch has its own group key, so the player's and the gate's state never share
          // slots when playerReady flips.
          composer.startReplaceableGroup(-876287766)
          PlayerScreen(activity.player, ui, activity.touchActions, activity.isTouchDevice, composer, 72, 0)
          composer.endReplaceableGroup()
        } else {
          composer.startReplaceableGroup(-876104897)
          val activationState by activity.activation.state.collectAsStateWithLifecycle(null, null, null, composer, 8, 7)
          val lastRecheckMs by activity.gateRecheck.lastCheckedAt.collectAsStateWithLifecycle(null, null, null, composer, 8, 7)
          composer.startReplaceableGroup(-720986006)
          val gatePrompt = GatePrompt.forDecision(activity.gateDecision, activity.isTouchDevice)
          // Rechecking runs only while the prompt asks for it and the household is not being left.
          if (gatePrompt != null && gatePrompt.rechecks && !activity.leavingHousehold) {
            // Keyed on Unit, the effect starts once when it enters composition and is cancelled
            // once the condition turns false.
            LaunchedEffect(Unit, PlayerActivityOnCreateRecheckEffect(activity, null), composer, 70)
          }
          composer.endReplaceableGroup()
          // Each action gets a new wrapper on every run, and the null argument passes no handler
          // for that slot.
          AccessGateScreen(activity.gateDecision, activationState, activity.isTouchDevice, lastRecheckMs, activity.gateRecheck::recheckNow, PlayerActivityOnCreateSignIn(activity), PlayerActivityOnCreatePaywall(activity), PlayerActivityOnCreateClose(activity), null, PlayerActivityOnCreateLinkAccount(activity), activity.leaveError, composer, 0, 0, 256)
          composer.endReplaceableGroup()
        }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
}
