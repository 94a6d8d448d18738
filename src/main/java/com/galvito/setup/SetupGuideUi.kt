package com.galvito.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button as TvButton
import com.galvito.settings.SettingsStore

/**
 * Shared, touch-aware button: a plain touch-friendly [Button] when [isTouchDevice] is
 * true (phones/tablets), falling back to the D-pad-focusable
 * [androidx.tv.material3.Button] on a TV.
 */
@Composable
private fun GuideButton(
    isTouchDevice: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    if (isTouchDevice) {
        Button(onClick = onClick, modifier = modifier, content = content)
    } else {
        TvButton(onClick = onClick, modifier = modifier, content = content)
    }
}

@Composable
private fun SetupGuideDialog(
    isTouchDevice: Boolean,
    dontShowAgain: Boolean,
    onDontShowAgainChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // The requester is attached only on the TV path, and focus is requested only on that path; the
    // two conditions must stay in step.
    val suppressFirstButtonFocus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        if (!isTouchDevice) {
            // D-pad: give focus a known starting point on the first button; touch has no
            // initial focus and is skipped. Requested from the dialog's own content, so the
            // button below is attached to the requester by then.
            LaunchedEffect(Unit) {
                suppressFirstButtonFocus.requestFocus()
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF111111))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Set FamilyFilter as Stremio's player",
                color = Color.White,
                fontSize = 22.sp,
            )
            SetupStepsList()
            Text(
                SETUP_AUTOPLAY_NOTE,
                color = Color(0xFFBBBBBB),
                fontSize = 13.sp,
            )
            GuideButton(
                isTouchDevice = isTouchDevice,
                onClick = { onDontShowAgainChange(!dontShowAgain) },
                modifier = if (!isTouchDevice) Modifier.focusRequester(suppressFirstButtonFocus) else Modifier,
            ) {
                Text("Don't show again: ${if (dontShowAgain) "On" else "Off"}")
            }
            GuideButton(isTouchDevice = isTouchDevice, onClick = onClose) {
                Text("Done")
            }
        }
    }
}

/**
 * A small, always-available entry point to the setup guide — auto-shows it once
 * on first composition unless the user chose "Don't show again" (persisted via
 * [SettingsStore.setupGuideDismissed]); afterwards the guide stays reachable on
 * demand via the button itself.
 */
@Composable
fun SetupGuideEntry(isTouchDevice: Boolean, modifier: Modifier = Modifier) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Remembered so recomposition does not build a new store each time.
    val settings = remember { SettingsStore(context) }
    // Seeded from the stored flag; toggles in the dialog only change this in-memory copy until the
    // dialog closes.
    var dontShowAgain by remember { mutableStateOf(settings.setupGuideDismissed) }
    var showDialog by remember { mutableStateOf(false) }

    // Runs once each time this entry enters composition, so the guide auto-opens on every such
    // entry until the stored flag is set.
    LaunchedEffect(Unit) {
        if (!dontShowAgain) {
            showDialog = true
        }
    }

    GuideButton(
        isTouchDevice = isTouchDevice,
        onClick = { showDialog = true },
        modifier = modifier,
    ) {
        Text("Setup Guide")
    }

    if (showDialog) {
        // Every close path, including back or outside taps via onDismissRequest, goes through
        // onClose, so the toggle is persisted however the dialog is left.
        SetupGuideDialog(
            isTouchDevice = isTouchDevice,
            dontShowAgain = dontShowAgain,
            onDontShowAgainChange = { dontShowAgain = it },
            onClose = {
                settings.setupGuideDismissed = dontShowAgain
                showDialog = false
            },
        )
    }
}

/**
 * Persistent banner shown when FamilyFilter isn't Stremio's default player.
 * Renders nothing at all unless [SetupStatus.NOT_DEFAULT_HANDLER] actually
 * applies, so the call site can drop it in unconditionally.
 */
@Composable
fun SetupReminderCard(modifier: Modifier = Modifier) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // No keys are passed, so the handler is resolved once per composition and a change of default
    // player shows only after the card re-enters composition.
    val status = remember {
        val resolved = StremioHandoff.resolvedPackage(context.packageManager)
        SetupStatus.from(resolved, context.packageName)
    }
    // Any other status renders nothing.
    if (status != SetupStatus.NOT_DEFAULT_HANDLER) return

    Column(
        modifier
            .fillMaxWidth()
            .background(Color(0xFF3A2E00))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "FamilyFilter isn't set as Stremio's player yet",
            color = Color(0xFFFFD54F),
            fontSize = 16.sp,
        )
        SetupStepsList(compact = true, tint = Color(0xFFFFD54F))
    }
}
