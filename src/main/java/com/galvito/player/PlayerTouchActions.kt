package com.galvito.player

import com.galvito.subtitles.CinemetaCatalogEntry

/** Intents surfaced from overlay gestures. */
data class PlayerTouchActions(
    val onSingleTap: () -> Unit,
    val onDoubleTap: (TapZone) -> Unit,
    val onTogglePlay: () -> Unit,
    val onOpenMenu: () -> Unit,
    val onMenuItemTap: (Int) -> Unit,
    /** A tap on an option row of the stop overlay, by index. */
    val onStopScreenTap: (Int) -> Unit,
    val onSeekTo: (Long) -> Unit,
    val onEndCardTap: (Int) -> Unit = {},
    val onSuggestionTap: (CinemetaCatalogEntry) -> Unit = {},
    val onNextEpisode: () -> Unit = {},
    val onSeekBack: () -> Unit = {},
    val onSeekForward: () -> Unit = {},
    val onBackTap: () -> Unit = {},
    val onToggleVideoFill: () -> Unit = {},
    val onBackToStremio: () -> Unit = {},
)
