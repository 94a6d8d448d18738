/*
 * Holds the last playback request and hands it back for a retry only in unfiltered mode, counting
 * each retry.
 */
package com.galvito.player

class RetryGate {
    private var request: PlaybackRequest? = null
    var retryCount: Int = 0
        private set

    fun remember(request: PlaybackRequest) {
        this.request = request
    }

    fun retry(mode: FilterMode): PlaybackRequest? {
        val stored = request ?: return null
        if (mode !is FilterMode.Unfiltered) return null
        retryCount++
        return stored
    }
}
