/*
 * Holds one torrent stream stats snapshot: byte counts, speeds, swarm state and file list, as
 * built by TorrentStatsCodec.parse.
 */
package com.galvito.stremio

data class TorrentStats(
    val name: String,
    val streamName: String,
    val streamLen: Long,
    val streamProgress: Double,
    val downloaded: Long,
    val downloadSpeed: Long,
    val uploadSpeed: Long,
    val peers: Int,
    val swarmSize: Int,
    val swarmConnections: Int,
    val swarmPaused: Boolean,
    val files: List<TorrentFile>,
)
