/*
 * Bundles a torrent file with its file index, season-episode pair and new-season flag.
 */
package com.galvito.player

import com.galvito.stremio.TorrentFile

data class NextEpisode(
    val fileIndex: Int,
    val file: TorrentFile,
    val seasonEpisode: SeasonEpisode,
    val newSeason: Boolean,
)
