/*
 * Renders one media session's metadata and playback figures as a bold package-name heading
 * followed by label and value rows. The caller picks the session by its position in the state's
 * session list.
 */
package com.galvito.diagnostics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.galvito.diagnostics.ProbeState
import com.galvito.diagnostics.toTimecode

@Composable
internal fun MediaSessionItem(state: ProbeState, index: Int) {
    // The index must lie within the session list, or this lookup throws.
    val info = state.media.sessions[index]
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = info.packageName,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Missing text fields show "-" rather than an empty value.
        KeyValue("Title", info.title ?: "-")
        KeyValue("Display title", info.displayTitle ?: "-")
        KeyValue("Subtitle / episode", info.displaySubtitle ?: "-")
        // Each half falls back on its own, so a null artist with album "X" gives "- / X".
        KeyValue("Artist / album", "${info.artist ?: "-"} / ${info.album ?: "-"}")
        KeyValue("Playback state", info.playbackStateName)
        KeyValue("Speed", info.playbackSpeed.toString())
        // Position and duration rows show the raw millisecond count beside its toTimecode form.
        KeyValue("Position (raw)", "${info.rawPositionMs} ms   ${info.rawPositionMs.toTimecode()}")
        // Of the session rows, only the projected position carries a tint (Good).
        KeyValue(
            "Position (projected)",
            "${info.projectedPositionMs} ms   ${info.projectedPositionMs.toTimecode()}",
            Good,
        )
        KeyValue("Duration", "${info.durationMs} ms   ${info.durationMs.toTimecode()}")
    }
}
