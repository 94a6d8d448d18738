package com.galvito.stremio

/** The stream's name and the files listed for it. */
data class FileIndexStats(
    val streamName: String?,
    val files: List<TorrentFile>,
)
