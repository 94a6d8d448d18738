/*
 * Renders the subscription gate. AccessGateScreen gets a prompt from GatePrompt.forDecision and
 * picks one of four screens: a checking screen, the activation screen, a phone layout or a TV
 * layout. The phone and TV layouts both go through prompt.actions in order. Each action becomes a
 * button whose text comes from labelFor and whose callback is chosen per layout. LastChecked
 * closes both layouts. Apart from the remembered focus requester and the formatted time, every
 * user choice leaves through the caller's callbacks.
 */
package com.galvito.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text as TvText
import com.galvito.account.GateDecision
import com.galvito.account.ui.tv.ActivationScreen
import com.galvito.account.ui.tv.ActivationUiState
import java.text.DateFormat
import java.util.Date

/** Maps a decision (+ layout) to one screen. Pure routing — no decisions made here. */
@Composable
fun AccessGateScreen(
    decision: GateDecision,
    activation: ActivationUiState,
    isTouchDevice: Boolean,
    lastCheckedAt: Long?,  // shown subtly under the actions ("Last checked 10:42 PM")
    onCheckAgain: () -> Unit,
    onSignIn: () -> Unit,
    onSubscribe: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // Unlink this device from its current account so it can pick another.
    // Rendered as a secondary action on the TV screen. No-op by default.
    onLinkDifferentAccount: () -> Unit = {},
    // Last unlink attempt's error, displayed on the TV screen.
    actionError: String? = null,
) {
    // A null prompt shows the checking screen. Because null is tested first, the later branches
    // can use prompt as non-null.
    val prompt = GatePrompt.forDecision(decision, isTouchDevice)
    when {
        prompt == null -> CheckingScreen(modifier)
        // This branch comes before the device check, so a link-code prompt shows ActivationScreen
        // on touch and TV devices alike.
        prompt.linkCode -> ActivationScreen(
            state = activation,
            modifier = modifier,
            notice = prompt.notice,
        )
        // The TV branch below is not given onSignIn or onSubscribe. Only the phone layout can
        // reach those callbacks.
        isTouchDevice -> PhoneGateScreen(
            prompt, lastCheckedAt, onCheckAgain, onSignIn, onSubscribe, onBack, modifier,
        )
        else -> TvNotActiveScreen(
            prompt, lastCheckedAt, actionError, onCheckAgain, onBack,
            onLinkDifferentAccount, modifier,
        )
    }
}

@Composable
private fun CheckingScreen(modifier: Modifier) {
    // Quiet, no actions — this only shows while the gate decides.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Text("Checking your subscription…", color = Color(0xFFCCCCCC), fontSize = 18.sp)
    }
}

@Composable
private fun TvNotActiveScreen(
    prompt: GatePrompt.Prompt,
    lastCheckedAt: Long?,
    actionError: String?,
    onCheckAgain: () -> Unit,
    onBack: () -> Unit,
    onLinkDifferentAccount: () -> Unit,
    modifier: Modifier,
) {
    // remember keeps one FocusRequester across recompositions. LaunchedEffect(Unit) asks for focus
    // once, when the screen enters composition.
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { firstFocus.requestFocus() }  // D-pad lands on an action

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xEE000000))
            .windowInsetsPadding(WindowInsets.safeDrawing)  // clear the safe zone/overscan
            .padding(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        TvText(prompt.title, fontSize = 34.sp, color = Color.White)
        Spacer(Modifier.height(16.dp))
        TvText(
            prompt.body,
            fontSize = 22.sp,
            color = Color(0xFFCCCCCC),
            modifier = Modifier.widthIn(max = 760.dp),
        )
        Spacer(Modifier.height(36.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            prompt.actions.forEachIndexed { index, action ->
                if (index > 0) Spacer(Modifier.width(16.dp))
                // Only CheckAgain and LinkDifferentAccount are mapped here. Any other action falls
                // to the else branch and calls onBack, including SignIn, Subscribe and
                // SwitchAccount.
                val onClick = when (action) {
                    GatePrompt.Action.CheckAgain -> onCheckAgain
                    GatePrompt.Action.LinkDifferentAccount -> onLinkDifferentAccount
                    else -> onBack
                }
                Button(
                    onClick = onClick,
                    modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                ) {
                    // signedOut is fixed to false, so SwitchAccount always reads "Switch account"
                    // on TV.
                    TvText(labelFor(action, signedOut = false), fontSize = 18.sp)
                }
            }
        }
        // The error block, with its spacer, appears only for a non-null actionError. An empty
        // string still adds the 20dp gap.
        if (actionError != null) {
            Spacer(Modifier.height(20.dp))
            TvText(
                actionError,
                fontSize = 17.sp,
                color = Color(0xFFE8A33D),
                modifier = Modifier.widthIn(max = 760.dp),
            )
        }
        LastChecked(lastCheckedAt, fontSize = 15.sp)
    }
}

@Composable
private fun PhoneGateScreen(
    prompt: GatePrompt.Prompt,
    lastCheckedAt: Long?,
    onCheckAgain: () -> Unit,
    onSignIn: () -> Unit,
    onSubscribe: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Phone: simple, generously padded, no D-pad focus choreography.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xEE000000))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(prompt.title, color = Color.White, fontSize = 24.sp)
        Spacer(Modifier.height(12.dp))
        Text(prompt.body, color = Color(0xFFCCCCCC), fontSize = 15.sp)
        Spacer(Modifier.height(32.dp))
        prompt.actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(Modifier.height(if (action == GatePrompt.Action.BackToStremio) 32.dp else 12.dp))
            GateButton(
                label = labelFor(action, signedOut = prompt.actions.contains(GatePrompt.Action.SignIn)),
                onClick = when (action) {
                    GatePrompt.Action.SignIn, GatePrompt.Action.SwitchAccount -> onSignIn
                    GatePrompt.Action.Subscribe -> onSubscribe
                    GatePrompt.Action.BackToStremio -> onBack
                    GatePrompt.Action.CheckAgain -> onCheckAgain
                    // Routed to the same sign-in flow.
                    GatePrompt.Action.LinkDifferentAccount -> onSignIn
                },
                primary = action == GatePrompt.Action.Subscribe,
            )
        }
        LastChecked(lastCheckedAt, fontSize = 13.sp)
    }
}

/**
 * Maps an action to its button text. SwitchAccount is the only action whose text depends on
 * signedOut. CheckAgain reuses the shared GatePrompt.CHECK_AGAIN constant.
 */
private fun labelFor(action: GatePrompt.Action, signedOut: Boolean): String = when (action) {
    GatePrompt.Action.CheckAgain -> GatePrompt.CHECK_AGAIN
    GatePrompt.Action.SignIn -> "Sign in"
    GatePrompt.Action.SwitchAccount -> if (signedOut) "Sign in" else "Switch account"
    GatePrompt.Action.Subscribe -> "Subscribe"
    GatePrompt.Action.BackToStremio -> "Go back to Stremio"
    GatePrompt.Action.LinkDifferentAccount -> "Link a different account"
}

@Composable
private fun LastChecked(lastCheckedAt: Long?, fontSize: TextUnit) {
    // With a null timestamp nothing is emitted, not even the spacer.
    if (lastCheckedAt == null) return
    // The value is keyed on lastCheckedAt, so formatting runs again only when the timestamp
    // changes. It is read as epoch milliseconds and shown in the default locale's short time
    // style.
    val formatted = remember(lastCheckedAt) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(lastCheckedAt))
    }
    Spacer(Modifier.height(20.dp))
    Text("Last checked $formatted", color = Color(0xFF888888), fontSize = fontSize)
}

@Composable
private fun GateButton(label: String, onClick: () -> Unit, primary: Boolean = false) {
    // The button is a clickable full-width Text rather than a Material Button. The modifier order
    // matters: clickable comes before padding, so the 20dp by 14dp padding is part of the touch
    // area. The background comes before both, so it covers the padding too.
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (primary) Color.White else Color(0x22FFFFFF),
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        color = if (primary) Color.Black else Color.White,
        fontSize = 16.sp,
    )
}
