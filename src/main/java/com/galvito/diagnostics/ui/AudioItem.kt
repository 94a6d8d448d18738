/*
 * Shows the audio readout inside a section titled "Audio".
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun AudioItem(state: ProbeState) = Section("Audio") { AudioSectionContent(state) }
