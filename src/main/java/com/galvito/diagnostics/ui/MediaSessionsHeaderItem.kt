/*
 * Shows the "Media sessions" header with the state's session count in parentheses.
 */
package com.galvito.diagnostics.ui

import androidx.compose.runtime.Composable
import com.galvito.diagnostics.ProbeState

@Composable
internal fun MediaSessionsHeaderItem(state: ProbeState) = SectionHeader("Media sessions (${state.media.sessionCount})")
