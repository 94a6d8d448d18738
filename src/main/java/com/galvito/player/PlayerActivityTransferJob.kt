package com.galvito.player

import com.galvito.stremio.StreamUrl
import kotlin.jvm.internal.Ref

/**
 * Runs the torrent stats poller for this stream's info hash, passing each transfer update
 * to the view model and handing over the torrent's file list once.
 */
internal suspend fun PlayerActivity.runTransferPoller(
    poller: TorrentStatsPoller,
    stream: StreamUrl,
    nextEpisodeArmed: Ref.BooleanRef,
) {
    poller.run(
        infoHash = stream.infoHash,
        active = PlayerActivityPendingOrBuffering(this),
        buffering = PlayerActivityBuffering(this),
        onTransfer = PlayerActivityTransfer(this, nextEpisodeArmed),
    )
}
