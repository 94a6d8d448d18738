/*
 * Lists audio state as label and value rows, adding a flagged mute-error row only when an error is
 * recorded.
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun AudioSectionContent(state: ProbeState) {
    // The tint is inverted for this row: a fixed volume is marked Bad and an adjustable one Good.
    KeyValue("Volume fixed", yesNo(state.audio.volumeFixed), if (state.audio.volumeFixed) Bad else Good)
    KeyValue("Music volume", "${state.audio.musicVolume} / ${state.audio.musicMaxVolume}")
    KeyValue("Music stream muted", yesNo(state.audio.musicStreamMuted))
    KeyValue("Music active", yesNo(state.audio.musicActive))
    // A null latency falls back to "not tested yet", while 42 renders as "42 ms".
    KeyValue("Last mute round-trip", state.audio.lastMuteLatencyMs?.let { "$it ms" } ?: "not tested yet")
    state.audio.lastMuteError?.let { KeyValue("Mute error", it, Bad) }
}
