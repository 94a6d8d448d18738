package com.galvito.stremio

/** One file inside a torrent. */
data class TorrentFile(
    val path: String,
    val name: String,
    val length: Long,
    val offset: Long,
)
