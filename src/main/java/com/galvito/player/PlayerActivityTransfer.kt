/*
 * Sends every transfer update to the view model, and passes the torrent's file list on only once.
 */
package com.galvito.player

import kotlin.jvm.internal.Ref

internal class PlayerActivityTransfer(private val activity: PlayerActivity, private val nextEpisodeArmed: Ref.BooleanRef) : (TransferState?) -> Unit {
    /**
     * The shared flag is set only when a non-empty list arrives, so null or empty updates never
     * use up that one handover.
     */
    override fun invoke(state: TransferState?) { activity.viewModel.onTransfer(state); val files = state?.files ?: emptyList(); if (!nextEpisodeArmed.element && files.isNotEmpty()) { nextEpisodeArmed.element = true; activity.viewModel.onTorrentFiles(files) } }
}
