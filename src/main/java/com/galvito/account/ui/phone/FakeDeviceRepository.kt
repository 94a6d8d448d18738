/*
 * Keeps the household device list in a MutableStateFlow seeded with one TV; registering appends
 * this phone and removing filters by id, each write republishing the list to devices() collectors,
 * and every call reports success.
 */
package com.galvito.account.ui.phone

import com.galvito.account.DeviceRepository
import com.galvito.account.HouseholdDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory [DeviceRepository], seeded with one TV.
 */
class FakeDeviceRepository : DeviceRepository {
    /**
     * Used as the id of the appended entry, so removeDevice(deviceId) removes it.
     */
    override val deviceId: String = "fake-phone-device-id"

    private val _devices = MutableStateFlow(
        listOf(
            HouseholdDevice(
                id = "d1",
                name = "Living Room TV",
                model = "Skyworth",
                kind = "tv",
                lastSeen = System.currentTimeMillis(),
            ),
        ),
    )

    override suspend fun registerThisDevice(kind: String, name: String): Result<Unit> {
        // No duplicate check: registering twice adds two entries with this id, and a later removal
        // drops both.
        _devices.value = _devices.value + HouseholdDevice(
            id = deviceId,
            name = name,
            model = "This phone",
            kind = kind,
            lastSeen = System.currentTimeMillis(),
        )
        return Result.success(Unit)
    }

    override suspend fun heartbeat(): Result<Boolean> = Result.success(true)

    /**
     * New collectors receive the current list at once.
     */
    override fun devices(): Flow<List<HouseholdDevice>> = _devices.asStateFlow()

    override suspend fun removeDevice(deviceId: String): Result<Unit> {
        // An unknown id leaves an equal list, which StateFlow does not re-emit, yet still
        // succeeds.
        _devices.value = _devices.value.filterNot { it.id == deviceId }
        return Result.success(Unit)
    }
}
