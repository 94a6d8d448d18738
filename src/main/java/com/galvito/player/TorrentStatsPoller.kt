package com.galvito.player

import android.util.Log
import com.galvito.stremio.StremioServerClient
import com.galvito.stremio.TorrentFile
import com.galvito.stremio.TorrentStats
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls [StremioServerClient] for a torrent's progress and turns each reading into a [TransferState].
 *
 * While `active` it polls every [intervalMs]; once it goes inactive it reports `null` and waits,
 * without polling, until it is active again. The clock, the stall detector, and the IO dispatcher
 * are injectable.
 */
class TorrentStatsPoller(
    private val client: StremioServerClient,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val now: () -> Long = System::currentTimeMillis,
    private val stall: StallDetector = StallDetector(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Set only by run, and only once: the first non-empty file list a reading carries is kept, and
     * later readings never replace it.
     */
    var files: List<TorrentFile> = emptyList()
        private set

    suspend fun run(
        infoHash: String,
        active: () -> Boolean,
        buffering: () -> Boolean,
        onTransfer: (TransferState?) -> Unit,
    ) {
        while (currentCoroutineContext().isActive) {
            // A null reading skips reporting for this round, but the loop still waits and polls
            // again.
            val stats = withContext(io) { client.stats(infoHash) }
            if (stats != null) {
                if (files.isEmpty() && stats.files.isNotEmpty()) {
                    files = stats.files
                    Log.i(TAG, "torrent has ${files.size} file(s); streaming '${stats.streamName}'")
                }
                // Every successful reading feeds the detector with the current clock, so its
                // verdict depends on how often readings arrive.
                val stalled = stall.feed(
                    nowMs = now(),
                    downloadSpeed = stats.downloadSpeed,
                    swarmPaused = stats.swarmPaused,
                    buffering = buffering(),
                )
                onTransfer(
                    TransferState(
                        line = if (stalled == StallState.STALLED) {
                            TransferCopy.STALL_TITLE
                        } else {
                            TransferCopy.line(stats)
                        },
                        progress = stats.streamProgress.coerceIn(0.0, 1.0).toFloat(),
                        stalled = stalled == StallState.STALLED,
                        files = files,
                    ),
                )
            }
            // The first reading is taken before active is checked, so a poller started while
            // inactive still reports once before going quiet.
            delay(intervalMs)

            // Resetting the detector here keeps the idle gap from being counted towards a stall
            // once polling resumes.
            if (!active()) {
                // Report no transfer and wait, without polling, until active again.
                stall.reset()
                onTransfer(null)
                // Cancellation also ends this wait, and the outer loop then exits without another
                // poll.
                while (currentCoroutineContext().isActive && !active()) delay(intervalMs)
            }
        }
    }

    companion object {
        private const val TAG = "FFTorrent"
        const val DEFAULT_INTERVAL_MS = 1_000L
    }
}
