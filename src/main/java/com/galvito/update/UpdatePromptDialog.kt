/*
 * Shows a prompt for a new app version in one of two forms: a standard AlertDialog on touch
 * devices, or a custom TV-style Dialog whose update button takes D-pad focus. Both forms use the
 * same title and message. The dismissible flag sets the wording and whether a Later action
 * appears. It also controls whether dismiss gestures call onLater.
 */
package com.galvito.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

import com.galvito.ui.Ff
import com.galvito.ui.FfTheme
import com.galvito.ui.FfType

@Composable
fun UpdatePromptDialog(
    isTouchDevice: Boolean,
    versionName: String,
    notes: String?,
    dismissible: Boolean,
    status: String?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // For example, with dismissible false and versionName "2.1", the title is "Update required"
    // and the message starts "GalviTo 2.1 is needed to keep this TV working."
    val title = if (dismissible) "Update available" else "Update required"
    val message = buildString {
        append(if (dismissible) "GalviTo $versionName is ready to install." else "GalviTo $versionName is needed to keep this TV working.")
        // Null, empty or whitespace-only notes and status are skipped, so no blank paragraphs
        // appear; each part that is present starts after a blank line.
        if (!notes.isNullOrBlank()) append("\n\n").append(notes)
        if (!status.isNullOrBlank()) append("\n\n").append(status)
    }

    if (isTouchDevice) {
        FfTheme {
            AlertDialog(
                onDismissRequest = { if (dismissible) onLater() },
                confirmButton = { TextButton(onClick = onUpdate) { Text("Update now") } },
                dismissButton = {
                    if (dismissible) TextButton(onClick = onLater) { Text("Later") }
                },
                title = { Text(title, style = FfType.title) },
                text = { Text(message, style = FfType.body) },
                containerColor = Ff.surface,
            )
        }
        // Returning here keeps the touch path from also emitting the TV dialog below.
        return
    }

    // remember keeps one FocusRequester across recompositions, so it stays attached to the same
    // button.
    val focus = remember { FocusRequester() }
    // Move D-pad focus to the update button once the dialog is shown.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Dialog(
        onDismissRequest = { if (dismissible) onLater() },
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    ) {
        MaterialTheme(colorScheme = darkColorScheme()) {
            Column(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Ff.surface)
                    .padding(30.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(title, style = FfType.title)
                Text(message, style = FfType.body)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = onUpdate,
                        modifier = Modifier.focusRequester(focus),
                    ) { Text("Update now") }
                    // Focus is requested on Update now, so that button gets initial focus whether
                    // or not Later is shown.
                    if (dismissible) OutlinedButton(onClick = onLater) { Text("Later") }
                }
            }
        }
    }
}
