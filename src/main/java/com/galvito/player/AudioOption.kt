package com.galvito.player

/**
 * One audio track to offer in the track dialog: [label] is what the viewer reads,
 * [selected] marks the track currently playing.
 */
data class AudioOption(val label: String, val selected: Boolean)
