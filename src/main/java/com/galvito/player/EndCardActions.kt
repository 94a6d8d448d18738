package com.galvito.player

/** Which choices each end-card variant shows, in display order. */
object EndCardActions {
    /**
     * The when has no else, so adding an EndCardVariant fails to compile until it gets a list
     * here.
     */
    fun forVariant(variant: EndCardVariant): List<EndCardAction> = when (variant) {
        EndCardVariant.NextEpisode ->
            listOf(EndCardAction.PLAY_NEXT, EndCardAction.DONT_AUTO_PLAY,
                EndCardAction.BACK_TO_STREMIO)
        EndCardVariant.SubtitlesMissing ->
            listOf(EndCardAction.PLAY_NEXT, EndCardAction.BACK_TO_STREMIO)
        // The next episode is not among this torrent's files: hand off to Stremio.
        EndCardVariant.NextEpisodeInStremio ->
            listOf(EndCardAction.OPEN_NEXT_IN_STREMIO, EndCardAction.BACK_TO_STREMIO)
        // Every variant ends with BACK_TO_STREMIO, so the card always offers a way back.
        EndCardVariant.Finished -> listOf(EndCardAction.BACK_TO_STREMIO)
    }
}
