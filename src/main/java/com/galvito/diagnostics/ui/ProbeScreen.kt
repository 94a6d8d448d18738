/*
 * Builds the single TV diagnostics screen from a ProbeState as one LazyColumn holding a header,
 * the control buttons, a fixed run of detail sections, and then one row per media session. A
 * FocusRequester is made here and handed to ProbeButtons as firstButton, and a one-time effect
 * asks it for focus. D-pad Up/Down at the column root start animated scrolls of a fixed pixel step
 * on the shared list state. Section, SectionHeader, KeyValue, the colour values and yesNo/tint
 * give each section the same title style and label/value layout.
 */
package com.galvito.diagnostics.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.galvito.diagnostics.ProbeState
import kotlinx.coroutines.launch

/**
 * The single diagnostics screen. Everything is laid out top-to-bottom in one scrollable column.
 *
 * Focus / D-pad model:
 *  - The **first button** in the column grabs initial focus.
 *  - D-pad Up/Down pressed anywhere on the screen scroll the whole list by a fixed step.
 */
@Composable
fun ProbeScreen(
    state: ProbeState,
    onMute: () -> Unit,
    onUnmute: () -> Unit,
    onStartService: () -> Unit,
    onStopService: () -> Unit,
    onOpenListenerSettings: () -> Unit,
) {
    // Needed because animateScrollBy suspends and the key handler cannot; coroutines started here
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Remembered so the requester passed to ProbeButtons and the one focused below stay the same
    // object across recompositions.
    val focusRequester = remember { FocusRequester() }

    // Grab initial focus on the first button; failures are ignored.
    LaunchedEffect(Unit) {
        // requestFocus throws when the requester is not attached to a focus target, so runCatching
        // swallows that and the screen shows without initial focus instead of crashing; the Unit
        // key makes this run once per entry into composition.
        runCatching { focusRequester.requestFocus() }
    }

    // The whole page scrolls together on D-pad Up/Down, handled at the screen root.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent {
                // Only KeyDown scrolls; without this check each press would scroll twice, once on
                // down and once on up.
                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (it.key) {
                    Key.DirectionDown -> {
                        // Returning true marks the press as consumed. A new scroll started while
                        // one is running cancels the older one, so rapid presses move 320 px from
                        // wherever the list has reached.
                        scope.launch { listState.animateScrollBy(SCROLL_STEP_PX, tween(durationMillis = 220)) }
                        true
                    }
                    Key.DirectionUp -> {
                        // The negative step scrolls toward the top; at the top the list cannot
                        // scroll further, so nothing moves.
                        scope.launch { listState.animateScrollBy(-SCROLL_STEP_PX, tween(durationMillis = 220)) }
                        true
                    }
                    else -> false
                }
            }
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- Header -------------------------------------------------------------------------
        item {
            Text(
                text = "GalviTo — Diagnostics",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // --- Mute / Unmute and service controls ---------------------------------------------
        item {
            ProbeButtons(
                state = state,
                firstButton = focusRequester,
                onMute = onMute,
                onUnmute = onUnmute,
                onOpenListenerSettings = onOpenListenerSettings,
                onStartService = onStartService,
                onStopService = onStopService,
            )
        }

        // --- Detection diagnostics ---------------------------------------------------------
        item { DeviceSection(state) }
        item { PermissionsSection(state) }
        item { AudioItem(state) }
        item { ForegroundServiceItem(state) }
        item { MediaSessionsHeaderItem(state) }
        item { MediaStatusItem(state) }

        // The count is read from state on each composition, so rows are added or dropped as
        // sessions change, and each row gets its index rather than the session itself.
        items(count = state.media.sessions.size) { index ->
            MediaSessionItem(state, index)
        }
    }
}

@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    // Keeps a section's header and content 3 dp apart, while the column spaces whole items 12 dp
    // apart.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        SectionHeader(title)
        content()
    }
}

@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

/** One "label : value" row, mono font for values so columns and numbers line up. */
@Composable
internal fun KeyValue(label: String, value: String, valueColor: Color? = null) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The label takes 30% of the row, so every value starts at the same horizontal position.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(0.30f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
        Text(
            text = value,
            color = valueColor ?: MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

internal val Good = Color(0xFF66BB6A)
internal val Bad = Color(0xFFEF5350)
internal val Warn = Color(0xFFFFA726)

internal fun yesNo(value: Boolean): String = if (value) "yes" else "no"

/**
 * Pairs with yesNo when both get the same flag: true shows "yes" in Good, false shows "no" in Bad.
 */
internal fun tint(value: Boolean): Color = if (value) Good else Bad

/**
 * This value is in pixels, not dp, so the distance covered depends on screen density; at density
 * 2.0 one press moves 160 dp.
 */
private const val SCROLL_STEP_PX = 320f
