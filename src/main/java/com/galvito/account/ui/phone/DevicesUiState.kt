/*
 * Immutable snapshot of the devices screen; usageText and atLimit are recomputed from devices and
 * deviceLimit on every read.
 */
package com.galvito.account.ui.phone

import com.galvito.account.HouseholdDevice

data class DevicesUiState(
    val isLoading: Boolean = true,
    val devices: List<HouseholdDevice> = emptyList(),
    val deviceLimit: Int = 3,
    val confirmRemoveDeviceId: String? = null,
    val removeInProgressId: String? = null,
    val error: String? = null,
) {
    /** "2 of 3 devices used". */
    val usageText: String
        get() = "${devices.size} of $deviceLimit devices used"

    /**
     * Also true above the limit, e.g. 4 devices with a limit of 3.
     */
    val atLimit: Boolean get() = devices.size >= deviceLimit
}
