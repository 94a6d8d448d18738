package com.galvito.player

/** What one choice in the playback menu does once confirmed. */
sealed class MenuSelection {

    object ToggleSubtitles : MenuSelection()

    /** Selects the audio track at [audioIndex]. */
    data class SelectAudio(val audioIndex: Int) : MenuSelection()

    object ToggleVideoFill : MenuSelection()
}
