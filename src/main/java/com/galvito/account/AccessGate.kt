package com.galvito.account

/**
 * Pure decision logic for the access gate. Checks, in order:
 *
 *  1. whether the account state is known and signed in,
 *  2. whether this device has been removed,
 *  3. the freshly refreshed entitlement, falling back to the cached one when the refresh
 *     gave neither an active nor an inactive result.
 */
object AccessGate {

    /** Used when neither the refreshed nor the cached entitlement is conclusive. */
    const val REASON_UNCHECKED = "could not check the subscription"

    /**
     * Pure and order-sensitive. Each branch wins over every branch below it, so reordering changes
     * who gets through.
     */
    fun decide(
        account: AccountState,
        refreshed: Entitlement,
        cached: Entitlement,
        heartbeat: HeartbeatStatus,
    ): GateDecision = when {
        account is AccountState.Loading                  -> GateDecision.Checking
        account is AccountState.SignedOut                -> GateDecision.BlockedSignedOut
        // Checked before any entitlement, so an active subscription never lets a removed device
        // back in.
        heartbeat == HeartbeatStatus.Removed             -> GateDecision.BlockedDeviceRemoved
        refreshed is Entitlement.Active                  -> GateDecision.Allowed
        refreshed is Entitlement.Inactive                -> GateDecision.BlockedNoEntitlement(refreshed.reason)
        // The cache is only consulted when the refresh was neither Active nor Inactive.
        cached is Entitlement.Active                     -> GateDecision.Allowed
        cached is Entitlement.Inactive                   -> GateDecision.BlockedNoEntitlement(cached.reason)
        else                                             -> GateDecision.BlockedNoEntitlement(REASON_UNCHECKED)
    }
}
