/*
 * Builds one help dialog in two shapes that share the same title, message and openSettings action.
 * The legacy flag picks both the message text and which ApkInstaller intent opens. isTouchDevice
 * picks either a material3 AlertDialog or a TV dialog whose first button takes D-pad focus. Open
 * settings launches the settings screen and then always dismisses, so the caller only has to stop
 * showing the help when onDismiss fires.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.galvito.ui.Ff
import com.galvito.ui.FfTheme
import com.galvito.ui.FfType

/**
 * How to let GalviTo install its updates: the per-app "Install unknown apps" permission, or on
 * older devices ([legacy]) the device-wide "Unknown sources" switch. Touch devices get an alert
 * dialog, the TV a D-pad dialog, as [UpdatePromptDialog] does.
 */
@Composable
fun InstallHelpScreen(isTouchDevice: Boolean, legacy: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val title = "Allow GalviTo to install updates"
    val message = if (legacy) {
        "Open Settings → Security and switch on Unknown sources, " +
            "then come back and choose Update again."
    } else {
        "Open the Install unknown apps setting, allow GalviTo, " +
            "then come back and choose Update again."
    }
    // A device without the settings screen just closes the help.
    val openSettings = {
        val intent = if (legacy) {
            // On the legacy path the device-wide security settings open; the other branch builds
            // its intent from the context.
            ApkInstaller.securitySettingsIntent()
        } else {
            ApkInstaller.unknownSourcesIntent(context)
        }
        runCatching { context.startActivity(intent) }
        onDismiss()
    }

    if (isTouchDevice) {
        FfTheme {
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = openSettings) { Text("Open settings") } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
                title = { Text(title, style = FfType.title) },
                text = { Text(message, style = FfType.body) },
                containerColor = Ff.surface,
            )
        }
        // Returning here keeps the touch path from also composing the TV dialog below.
        return
    }

    // D-pad focus starts on "Open settings", as the update prompt starts on "Update now".
    val focus = remember { FocusRequester() }
    // Runs after the first composition, once the focusRequester modifier on Open settings is
    // attached; runCatching absorbs the exception requestFocus throws if it is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Dialog(onDismissRequest = onDismiss) {
        // This is the tv-material3 theme with its default dark scheme, because the Buttons below
        // come from the tv library and read that theme; the Text styles still take their Ff
        // colours from FfType.
        MaterialTheme(colorScheme = darkColorScheme()) {
            // Width is capped at 620dp so the dialog does not stretch across a wide TV screen.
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
                        onClick = openSettings,
                        modifier = Modifier.focusRequester(focus),
                    ) { Text("Open settings") }
                    // Close has no focus requester, so D-pad focus reaches it only by moving right
                    // from Open settings.
                    Button(onClick = onDismiss) { Text("Close") }
                }
            }
        }
    }
}
