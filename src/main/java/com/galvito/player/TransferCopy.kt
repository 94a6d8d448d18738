package com.galvito.player

import com.galvito.stremio.TorrentStats
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The words the torrent / buffer UI shows, kept in one place.
 */
object TransferCopy {

    const val STALL_TITLE = "This stream has stopped downloading"

    const val BACK_TO_STREMIO = "Back to Stremio"

    const val STALL_BODY = "Nothing has come in for a while. Go back to Stremio and pick another stream."

    const val BUFFERING = "Buffering…"

    /**
     * One line describing the transfer. A paused swarm reads "Buffered, waiting to play"; otherwise
     * speed wins when there is any, and failing that we say whether we are looking for peers or
     * waiting on data.
     */
    fun line(stats: TorrentStats): String {
        return line(stats.downloadSpeed, stats.peers, stats.streamProgress, stats.swarmPaused)
    }

    fun line(downloadSpeed: Long, peers: Int, progress: Double, swarmPaused: Boolean): String {
        return when {
            // A paused swarm wins even if a speed is still reported.
            swarmPaused -> "Buffered, waiting to play"
            downloadSpeed > 0L -> "Downloading — ${speed(downloadSpeed)}, ${peers(peers)} · ${percent(progress)}"
            // Zero speed with no peers is read as still searching, not waiting.
            peers <= 0 -> "Looking for peers…"
            else -> "Waiting for data — ${peers(peers)} · ${percent(progress)}"
        }
    }

    /** Bytes per second as `120 kB/s` or `1.8 MB/s`. */
    fun speed(bytesPerSecond: Long): String {
        // Negative speeds show as "0 B/s".
        if (bytesPerSecond < 1_000) return "${bytesPerSecond.coerceAtLeast(0)} B/s"
        val kb = bytesPerSecond / 1_000.0
        val mb = bytesPerSecond / 1_000_000.0
        // 1_800_000 gives "1.8 MB/s", 120_000 gives "120 kB/s", and 999_999 gives "999 kB/s"
        // because the whole part is truncated. Locale.US keeps the decimal point a dot.
        return if (mb >= 1.0) "${number(mb)} MB/s" else "${number(kb)} kB/s"
    }

    /**
     * 0.456 gives "46%". Values outside 0..1 show as 0% or 100%.
     */
    fun percent(progress: Double): String = "${(progress.coerceIn(0.0, 1.0) * 100).roundToInt()}%"

    private fun peers(count: Int): String = if (count == 1) "1 peer" else "$count peers"

    /** One decimal below 10, whole numbers above — `1.8` but `12`. */
    private fun number(value: Double): String =
        if (value < 10.0) "%.1f".format(Locale.US, value) else "${value.toInt()}"
}
