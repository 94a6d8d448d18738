package com.galvito.account.ui.phone

import com.galvito.account.Entitlement
import com.galvito.account.HouseholdDevice

sealed interface DevicesEvent {
    /** The full device list for this screen. */
    data class DevicesLoaded(val devices: List<HouseholdDevice>) : DevicesEvent

    data class EntitlementChanged(val entitlement: Entitlement) : DevicesEvent

    /** The user asked to remove the device with [deviceId]. */
    data class RemoveClicked(val deviceId: String) : DevicesEvent

    /** The user backed out of the removal. */
    object RemoveCancelled : DevicesEvent

    /** Removal of the device with [deviceId] has started. */
    data class RemoveStarted(val deviceId: String) : DevicesEvent

    /**
     * Carries success or failure of the removal; the star type accepts a Result of any value type.
     */
    data class RemoveFinished(val deviceId: String, val result: Result<*>) : DevicesEvent
}
