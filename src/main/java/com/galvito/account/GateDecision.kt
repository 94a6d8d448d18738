package com.galvito.account

/**
 * The gate verdict the app enforces.
 */
sealed interface GateDecision {
    /** Access is allowed. */
    object Allowed : GateDecision

    /** An authoritative check is still in flight. */
    object Checking : GateDecision

    /** Not signed in. */
    object BlockedSignedOut : GateDecision

    /** Signed in but with no active entitlement. */
    data class BlockedNoEntitlement(val reason: String) : GateDecision

    /** Blocked because this device was removed. */
    object BlockedDeviceRemoved : GateDecision
}
