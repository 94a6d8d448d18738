package com.galvito.player

/** Where playback should go once the player screen closes. */
enum class LeaveTarget {
    FINISH_WITH_RESULT,
    OPEN_IN_STREMIO,
}
