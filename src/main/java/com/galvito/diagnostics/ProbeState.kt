/*
 * Immutable snapshot of device, permission, audio and media readings, plus foreground-service
 * status and error.
 */
package com.galvito.diagnostics

data class ProbeState(
    val device: DeviceInfo,
    val permissions: PermissionInfo,
    val audio: AudioInfo,
    val media: MediaInfo,
    val foregroundServiceRunning: Boolean,
    val foregroundServiceError: String? = null,
)
