package com.galvito.player

/** The prompts the playback-end card can offer. */
enum class EndCardAction { PLAY_NEXT, DONT_AUTO_PLAY, OPEN_NEXT_IN_STREMIO, BACK_TO_STREMIO }
