/*
 * Reads the music stream's volume, maximum, mute and activity state into an AudioInfo, and can
 * mute or unmute that stream. Each mute or unmute call times itself and stores an error message or
 * null. read() copies the latest of these into its snapshot, so both stay null until the first
 * call.
 */
package com.galvito.diagnostics

import android.content.Context
import android.media.AudioManager

/**
 * Probes the Android TV [AudioManager] for diagnostics and exposes mute/unmute
 * so the user can verify behavior on the device.
 */
class AudioProbe(context: Context) {

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile private var lastLatencyMs: Long? = null
    @Volatile private var lastError: String? = null

    fun read(): AudioInfo {
        val volumeFixed = audioManager.isVolumeFixed
        // A failed query shows up as -1 for volumes and false for flags, so a false alone does not
        // prove the stream is unmuted or idle.
        val music = safeInt { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) }
        val musicMax = safeInt { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
        val musicMuted = safeBoolean { audioManager.isStreamMute(AudioManager.STREAM_MUSIC) }
        val active = safeBoolean { audioManager.isMusicActive }

        return AudioInfo(
            volumeFixed = volumeFixed,
            musicVolume = music,
            musicMaxVolume = musicMax,
            musicStreamMuted = musicMuted,
            musicActive = active,
            lastMuteLatencyMs = lastLatencyMs,
            lastMuteError = lastError
        )
    }

    /**
     * Attempts mute via adjustStreamVolume.
     *
     * The diagnostics screen tracks latency and any thrown exception.
     */
    fun mute()   { applyMute(true) }
    fun unmute() { applyMute(false) }

    private fun applyMute(mute: Boolean) {
        val direction = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        val start = android.os.SystemClock.elapsedRealtime()
        try {
            // Apply the change, then read back the stream's mute state to verify it.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                0
            )
            val streamMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
            // The latency covers both the adjustment and the read-back. For example, mute() with
            // the stream still reporting false stores "Requested mute=true but stream reports
            // mute=false".
            lastLatencyMs = android.os.SystemClock.elapsedRealtime() - start
            lastError = if (streamMute == mute) null else "Requested mute=$mute but stream reports mute=$streamMute"
        } catch (se: SecurityException) {
            // Latency is recorded on failure too, so no value is left over from an earlier call.
            lastLatencyMs = android.os.SystemClock.elapsedRealtime() - start
            lastError = "SecurityException: ${se.message}"
        } catch (e: Exception) {
            lastLatencyMs = android.os.SystemClock.elapsedRealtime() - start
            lastError = "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun safeInt(block: () -> Int): Int = try { block() } catch (_: Exception) { -1 }
    private fun safeBoolean(block: () -> Boolean): Boolean = try { block() } catch (_: Exception) { false }
}
