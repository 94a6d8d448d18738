package com.galvito.player

import android.util.Log

import com.galvito.stremio.StreamUrl
import com.galvito.stremio.StremioServerClient

import java.util.Locale

/**
 * Logs what the server is actually serving vs what was requested, at a stream switch. Logs a
 * warning instead when the server returns no stats.
 */
internal fun logTransferAtSwitch(stream: StreamUrl, fileIndex: Int?) {
    val client = StremioServerClient(baseUrl = stream.baseUrl)
    // Without a file index, the stats query takes only the info hash.
    val stats = when (fileIndex) {
        null -> client.stats(stream.infoHash)
        else -> client.stats(stream.infoHash, fileIndex)
    }
    // Missing stats end in a warning and nothing is thrown back to the switch.
    if (stats == null) {
        Log.w("FFPlayer", "switch transfer: no stats for ${stream.infoHash}/${stream.fileSegment}")
        return
    }
    // Locale.US keeps a dot as the decimal point whatever the device locale, so 0.4567 logs as
    // 45.7.
    val pct = "%.1f".format(Locale.US, stats.streamProgress * 100)
    Log.i(
        "FFPlayer",
        "switch transfer: asked for ${stream.infoHash}/${stream.fileSegment}, server serves " +
            "'${stats.streamName}' - progress=$pct% of ${stats.streamLen} bytes, " +
            "downloaded=${stats.downloaded}, speed=${stats.downloadSpeed} B/s, " +
            "peers=${stats.peers}, swarm=${stats.swarmConnections}/${stats.swarmSize}, " +
            "paused=${stats.swarmPaused}",
    )
}
