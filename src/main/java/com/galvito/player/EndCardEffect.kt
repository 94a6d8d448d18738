package com.galvito.player

/** Side effects the end card asks the host to perform. */
enum class EndCardEffect {
    SWITCH_TO_NEXT,
    FINISH_WITH_RESULT,
    /**
     * Separate from FINISH_WITH_RESULT, so the host can tell an automatic finish from a chosen
     * one.
     */
    FINISH_WITH_RESULT_AUTOMATICALLY,
    OPEN_NEXT_IN_STREMIO,
    DISABLE_AUTO_PLAY,
}
