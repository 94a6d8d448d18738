/*
 * Hands a gate decision to the activity's applyGateDecision in a coroutine on the activity's
 * lifecycle scope.
 */
package com.galvito.player

import androidx.lifecycle.lifecycleScope
import com.galvito.account.GateDecision
import kotlinx.coroutines.launch

internal class GateDecisionHandler(
    private val activity: PlayerActivity
) : (GateDecision) -> Unit {

    override fun invoke(decision: GateDecision) {
        // With no request set, the decision is dropped.
        val request = activity.request ?: return
        activity.lifecycleScope.launch {
            // The flag is read when the coroutine runs, not when invoked.
            if (!activity.leavingHousehold) activity.applyGateDecision(request, decision)
        }
    }
}
