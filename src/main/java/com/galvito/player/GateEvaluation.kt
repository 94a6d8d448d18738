package com.galvito.player

import com.galvito.account.AccountGraph
import com.galvito.account.GateDecision

/** Evaluate the gate once, assuming online. */
internal class GateEvaluation : suspend () -> GateDecision {
    /**
     * Looks up gate() on every call and always assumes online.
     */
    override suspend fun invoke(): GateDecision =
        AccountGraph.gate().evaluate(assumeOnline = true)
}
