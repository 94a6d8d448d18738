package com.galvito.player

import android.util.Log
import com.galvito.subtitles.Resolution
import com.galvito.subtitles.SubtitleResolver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Arms a single subtitle lookup for the NEXT episode once the current player
 * reaches [armPositionMs] of its duration.
 *
 * Fires at most once per instance. The resulting [com.galvito.subtitles.Resolution]
 * is handed to the caller's onResult callback.
 */
class NextEpisodePrefetcher(
    private val scope: CoroutineScope,
    private val resolver: SubtitleResolver,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private var job: Job? = null
    val started: Boolean get() = job != null

    fun maybeStart(
        positionMs: Long,
        durationMs: Long,
        nextRequest: PlaybackRequest,
        onResult: (Resolution) -> Unit,
    ) {
        // The job is never cleared, so a failed lookup is not retried by this instance.
        if (started) return
        // A non-positive duration gives no arm point.
        if (durationMs <= 0 || positionMs < armPositionMs(durationMs)) return
        job = scope.launch(ioDispatcher) {
            val result = try {
                resolver.resolve(nextRequest)
            } catch (e: Exception) {
                Log.w(TAG, "next-episode prefetch threw: ${e.message}")
                Resolution.NotFound("prefetch failed: ${e.message}")
            }
            when (result) {
                is Resolution.Found -> Log.i(TAG, "next-episode prefetch found ${result.cues.size} cues (${result.lang})")
                is Resolution.NotFound -> Log.w(TAG, "next-episode prefetch: ${result.reason}")
            }
            // Runs on ioDispatcher, not the main thread; callers touching UI must switch threads.
            onResult(result)
        }
    }

    companion object {
        private const val TAG = "FFNext"
        /**
         * Example: 45 min (2,700,000 ms) gives max(2,160,000, 2,520,000) = 2,520,000. Below 15
         * minutes the 80% mark is later and wins.
         */
        private const val THREE_MINUTES_MS = 180_000L

        /**
         * 80% of duration or 3 minutes before the end, whichever comes later.
         */
        fun armPositionMs(durationMs: Long): Long =
            maxOf((durationMs * 0.8).toLong(), durationMs - THREE_MINUTES_MS)
    }
}
