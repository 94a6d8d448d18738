package com.galvito.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.PlayerSurface
import com.galvito.app.R
import com.galvito.subtitles.ResolveStep

private val Scrim = Color(0xCC000000)
private val Highlight = Color(0xFFFFB547)
private val Secondary = Color(0xFFB9C3D8)

/**
 * The playback screen over the video: the filtering banner and status, the stop screen when
 * filtering is impossible, buffering and stall notes, the control bar, the track menu and the
 * end card. Taps go to [actions]; remote keys are handled by [PlayerActivity].
 */
@Composable
fun PlayerScreen(
    player: ExoPlayer?,
    ui: PlayerUiState,
    actions: PlayerTouchActions,
    isTouchDevice: Boolean = true,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(actions) {
                detectTapGestures(
                    onTap = { actions.onSingleTap() },
                    onDoubleTap = {
                        actions.onDoubleTap(PlayerTouchMap.zoneForX(it.x, size.width.toFloat()))
                    },
                )
            },
    ) {
        // Fill zooms the picture to the whole screen; Fit shows the whole 16:9 frame.
        val surface = if (ui.videoFill) {
            Modifier.fillMaxSize()
        } else {
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .align(Alignment.Center)
        }
        PlayerSurface(player, surface)
        Column(
            Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A playback error ends filtering too, so its text stands without the filter status.
            if (ui.error == null) {
                if (ui.mode.isPersistentBanner) Label(ui.mode.bannerText())
                (ui.mode as? FilterMode.Pending)?.let { pending ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Highlight)
                        Label(stepText(pending.step))
                    }
                }
            }
            if (ui.muted) {
                Image(
                    painterResource(R.drawable.ic_mute),
                    contentDescription = "Muted",
                    modifier = Modifier.size(32.dp),
                )
            }
            ui.resumedFromMs?.let { Label("Resumed from ${formatClock(it)}") }
            ui.error?.let { Label(it, Color(0xFFFF7A70)) }
        }
        if (ui.buffering || ui.transfer?.stalled == true) {
            TransferCard(ui, actions, Modifier.align(Alignment.Center))
        }
        (ui.mode as? FilterMode.Unfiltered)?.let {
            StopScreen(it, ui.stopScreenIndex, actions, Modifier.align(Alignment.Center))
        }
        if (ui.controlsVisible && ui.menu == null) {
            ControlBar(ui, actions, Modifier.align(Alignment.BottomCenter))
        }
        // Drawn after the control bar, so that the bar's dark background never covers it.
        if (ui.showSubtitles) {
            val cues = player?.currentCues?.cues?.joinToString("\n") { it.text ?: "" }
            cues?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                        .background(Scrim)
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                )
            }
        }
        ui.menu?.let { TrackMenu(it, actions, Modifier.align(Alignment.CenterEnd)) }
        (ui.endCard as? EndCardState.Showing)?.let {
            EndCard(it, ui, actions, Modifier.align(Alignment.BottomStart))
        }
    }
}

/** A status line on a dark rounded backing, readable over any picture. */
@Composable
private fun Label(text: String, color: Color = Color.White) =
    Text(
        text,
        Modifier
            .background(Scrim, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        fontSize = 15.sp,
    )

/** What the subtitle resolve is doing, beside the spinner. */
private fun stepText(step: ResolveStep) = when (step) {
    ResolveStep.IDENTIFY -> "Identifying the title"
    ResolveStep.FINGERPRINT -> "Reading the video file"
    ResolveStep.FIND_SUBTITLES -> "Finding subtitles"
    ResolveStep.SCAN -> "Scanning the subtitles"
    ResolveStep.READY -> "Ready"
}

/** A row that looks focused when [focused]; taps run [onClick]. */
@Composable
private fun Choice(text: String, focused: Boolean, onClick: () -> Unit) = Text(
    text,
    Modifier
        .clickable(onClick = onClick)
        .let { if (focused) it.border(2.dp, Highlight, RoundedCornerShape(6.dp)) else it }
        .padding(horizontal = 14.dp, vertical = 10.dp),
    color = Color.White,
    fontSize = 17.sp,
)

/** The dark panel that the stop screen, the transfer note, the menu and the end card share. */
@Composable
private fun Card(modifier: Modifier, content: @Composable () -> Unit) = Column(
    modifier
        .padding(24.dp)
        .widthIn(max = 640.dp)
        .background(Scrim, RoundedCornerShape(12.dp))
        .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) { content() }

/** Why filtering can't run, with its three choices; [index] is the one the remote is on. */
@Composable
private fun StopScreen(
    mode: FilterMode.Unfiltered,
    index: Int,
    actions: PlayerTouchActions,
    modifier: Modifier,
) = Card(modifier) {
    Text(mode.bannerText(), color = Color.White, fontSize = 22.sp)
    Text(mode.reason, color = Secondary, fontSize = 15.sp)
    listOf("Retry", "Watch without filtering", TransferCopy.BACK_TO_STREMIO)
        .forEachIndexed { i, label -> Choice(label, i == index) { actions.onStopScreenTap(i) } }
}

/**
 * While buffering, how the torrent is coming along; once it has stalled, the stall note and
 * its one choice, back to Stremio.
 */
@Composable
private fun TransferCard(ui: PlayerUiState, actions: PlayerTouchActions, modifier: Modifier) =
    Card(modifier) {
        val transfer = ui.transfer
        if (transfer?.stalled == true) {
            Text(TransferCopy.STALL_TITLE, color = Color.White, fontSize = 20.sp)
            Text(TransferCopy.STALL_BODY, color = Secondary, fontSize = 15.sp)
            Choice(TransferCopy.BACK_TO_STREMIO, true, actions.onBackToStremio)
        } else {
            Text(TransferCopy.BUFFERING, color = Color.White, fontSize = 18.sp)
            transfer?.let {
                Text(it.line, color = Secondary, fontSize = 15.sp)
                LinearProgressIndicator(
                    progress = { it.progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Highlight,
                )
            }
        }
    }

/** The title, the clock with a seek slider, and the playback buttons. */
@Composable
private fun ControlBar(ui: PlayerUiState, actions: PlayerTouchActions, modifier: Modifier) = Column(
    modifier
        .fillMaxWidth()
        .background(Scrim)
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    ui.request?.let { Text(it.title, color = Color.White, fontSize = 18.sp) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "${formatClock(ui.positionMs)} / ${formatClock(ui.durationMs)}",
            color = Color.White,
            fontSize = 14.sp,
        )
        // A live stream or an unknown length has nothing to seek along.
        if (ui.durationMs > 0) {
            Slider(
                value = ui.positionMs.toFloat().coerceIn(0f, ui.durationMs.toFloat()),
                onValueChange = { actions.onSeekTo(it.toLong()) },
                valueRange = 0f..ui.durationMs.toFloat(),
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Scrolls sideways where the screen is too narrow for all the buttons.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BarButton(if (ui.isPlaying) "Pause" else "Play", actions.onTogglePlay)
        BarButton("\u2212 10 s", actions.onSeekBack)
        BarButton("+ 30 s", actions.onSeekForward)
        if (ui.canPlayNext) BarButton("Next episode", actions.onNextEpisode)
        BarButton(if (ui.videoFill) "Fit" else "Fill", actions.onToggleVideoFill)
        BarButton("Tracks", actions.onOpenMenu)
        BarButton("Back", actions.onBackTap)
    }
}

/** A text button of the control bar. */
@Composable
private fun BarButton(label: String, onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text(label, color = Color.White) }

/** The subtitles, audio and picture choices; [TrackMenuState.index] is the remote's row. */
@Composable
private fun TrackMenu(menu: TrackMenuState, actions: PlayerTouchActions, modifier: Modifier) =
    Card(modifier) {
        menu.items.forEachIndexed { i, item ->
            Choice(item, i == menu.index) { actions.onMenuItemTap(i) }
        }
    }

/**
 * The card at the end of an item: what comes next, its countdown, its choices and, when the
 * item is finished, suggestions. The remote is on a suggestion or, if none, on a choice.
 */
@Composable
private fun EndCard(
    card: EndCardState.Showing,
    ui: PlayerUiState,
    actions: PlayerTouchActions,
    modifier: Modifier,
) = Card(modifier) {
    val title = when (card.variant) {
        EndCardVariant.NextEpisode -> ui.nextRequest?.title?.let { "Up next: $it" } ?: "Up next"
        EndCardVariant.SubtitlesMissing ->
            "No subtitles were found for the next episode, so it would play unfiltered"
        EndCardVariant.NextEpisodeInStremio ->
            ui.nextInStremio?.title?.let { "Up next: $it" } ?: "Up next in Stremio"
        EndCardVariant.Finished -> "Finished"
    }
    Text(title, color = Color.White, fontSize = 20.sp)
    card.countdownMs?.let {
        // Whole seconds, rounded up, so the count never shows 0 while time is left.
        val seconds = (it + 999) / 1000
        val text = if (card.variant == EndCardVariant.NextEpisode) {
            "Playing in $seconds s"
        } else {
            "Back to Stremio in $seconds s"
        }
        Text(text, color = Secondary)
    }
    card.actions.forEachIndexed { i, action ->
        val label = when (action) {
            EndCardAction.PLAY_NEXT -> "Play next episode"
            EndCardAction.DONT_AUTO_PLAY -> "Don't auto-play"
            EndCardAction.OPEN_NEXT_IN_STREMIO -> "Open in Stremio"
            EndCardAction.BACK_TO_STREMIO -> TransferCopy.BACK_TO_STREMIO
        }
        Choice(label, card.suggestionFocus == null && i == card.focus) { actions.onEndCardTap(i) }
    }
    if (card.variant == EndCardVariant.Finished) {
        SuggestionsRow(ui.suggestions, card.suggestionFocus ?: -1, actions.onSuggestionTap)
    }
}
