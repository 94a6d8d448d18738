package com.galvito.player

import com.galvito.account.GateRecheck

/**
 * The gate's "Check now" action in [PlayerActivity]: calls [GateRecheck.checkNow] on the given
 * recheck.
 */
internal class CheckNowAction(
    private val receiver: GateRecheck,
) : () -> Unit {
    /**
     * Each invocation triggers one check on the recheck given at construction.
     */
    override fun invoke() = receiver.checkNow()
}
