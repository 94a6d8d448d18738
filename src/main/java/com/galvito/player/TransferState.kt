package com.galvito.player

import com.galvito.stremio.TorrentFile

/** The transfer info from one poll, as one immutable value. */
data class TransferState(
    val line: String,
    val progress: Float,
    val stalled: Boolean = false,
    /** Every file in the info hash. */
    val files: List<TorrentFile> = emptyList(),
)
