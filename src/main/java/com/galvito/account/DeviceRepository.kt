package com.galvito.account

import kotlinx.coroutines.flow.Flow

/**
 * Devices registered to the household.
 */
interface DeviceRepository {
    /**
     * Identifier of this device.
     */
    val deviceId: String

    /**
     * Stream of the household's devices.
     */
    fun devices(): Flow<List<HouseholdDevice>>

    /**
     * Registers this device with the given kind and name.
     */
    suspend fun registerThisDevice(kind: String, name: String): Result<Unit>

    /**
     * Reports that this device is still in use.
     */
    suspend fun heartbeat(): Result<Boolean>

    /**
     * Removes the device with the given id.
     */
    suspend fun removeDevice(deviceId: String): Result<Unit>
}
