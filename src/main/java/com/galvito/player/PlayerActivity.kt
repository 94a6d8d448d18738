package com.galvito.player

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.galvito.account.AccountGraph
import com.galvito.account.GateDecision
import com.galvito.account.GateRecheck
import com.galvito.account.HouseholdExit
import com.galvito.account.ui.GatePrompt
import com.galvito.account.ui.phone.AccountActivity
import com.galvito.account.ui.tv.ActivationController
import com.galvito.settings.SettingsStore
import com.galvito.stremio.StreamUrl
import com.galvito.stremio.StremioServerClient
import com.galvito.subtitles.SubtitleFormat
import com.galvito.subtitles.TextTrackDetector
import com.galvito.ui.FfTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Stremio's external player: plays the stream of a VIEW intent behind the access gate, mutes the
 * audio inside the filter windows, and hands the result back to Stremio when it leaves.
 */
class PlayerActivity : ComponentActivity() {

    internal val viewModel: PlayerViewModel by ViewModelLazy(
        PlayerViewModel::class,
        PlayerActivityViewModelStore(this),
        PlayerActivityViewModelFactory(this),
        PlayerActivityViewModelExtras(null, this),
    )

    /** What is playing; replaced when the player switches to the next episode. */
    internal var request: PlaybackRequest? = null

    /** Rechecks the gate while the no-subscription prompt shows. */
    internal val gateRecheck = GateRecheck(
        check = GateEvaluation(),
        onResult = GateDecisionHandler(this),
    )

    /** Shows a link code on a TV whose gate asks for one. */
    internal lateinit var activation: ActivationController
    internal lateinit var touchActions: PlayerTouchActions
    internal var isTouchDevice = true

    /** Whether the found subtitle file has been added to the playing item. */
    internal var subtitlesSideloaded = false

    // Compose state: the content switches between the gate and the player on these.
    internal var playerReady by mutableStateOf(false)
    internal var gateDecision: GateDecision by mutableStateOf(GateDecision.Checking)
    internal var leavingHousehold by mutableStateOf(false)
    internal var leaveError: String? by mutableStateOf(null)
    internal var player: ExoPlayer? by mutableStateOf(null)

    // Silent until a player exists to mute.
    private var mute = MuteController(MuteNoOp)
    private lateinit var resumeStore: ResumeStore
    private var switchedEpisode = false
    private var handOffPositionMs: Long? = null
    private var playbackCompleted = false
    private val nextEpisodeArmed = Ref.BooleanRef()
    /** The loops that run beside the current player; cancelled with it. */
    private var loops: Job? = null

    /**
     * Parses Stremio's intent, refusing what it can't play, and shows the gate; playback starts
     * once the gate allows it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountGraph.init(applicationContext)
        // As in SettingsActivity: anything without leanback is a touch device.
        isTouchDevice = !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        resumeStore = ResumeStore(this)
        activation = ActivationController(
            lifecycleScope,
            AccountGraph.links,
            AccountGraph.accounts,
            AccountGraph.entitlements,
        )
        val extras = intent.extras
            ?.let { bundle ->
                bundle.keySet().associateWith { @Suppress("DEPRECATION") bundle.get(it) }
            }
            .orEmpty()
        val parsed = PlaybackIntentParser.parse(intent.dataString, extras)
        // A stream this player can't open goes straight back to Stremio, cancelled.
        if (parsed !is ParseResult.Ok) {
            Log.w(TAG, "cannot play ${intent.dataString}: $parsed")
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        request = parsed.request
        viewModel.setRequest(parsed.request)
        touchActions = PlayerTouchActions(
            onSingleTap = {
                ui {
                    PlayerTouchMap.singleTap(
                        menu != null,
                        mode.allowsPlayback,
                        isTouchDevice,
                        endCard.visible,
                    )
                }?.let(::perform)
            },
            onDoubleTap = { zone ->
                ui {
                    PlayerTouchMap.doubleTap(
                        zone,
                        menu != null,
                        mode.allowsPlayback,
                        endCard.visible,
                    )
                }?.let(::perform)
            },
            onTogglePlay = { perform(PlayerAction.TOGGLE_PLAY) },
            onOpenMenu = { perform(PlayerAction.OPEN_MENU) },
            onMenuItemTap = { index ->
                viewModel.updateMenu(PlayerActivityTrackMenuIndex(index))
                perform(PlayerAction.MENU_SELECT)
            },
            onStopScreenTap = ::stopScreenChoice,
            onSeekTo = { target ->
                player?.let { it.seekTo(PlayerTouchMap.clampSeekMs(target, it.duration)) }
            },
            onEndCardTap = viewModel::onCardTap,
            onSuggestionTap = viewModel::onSuggestionSelected,
            onNextEpisode = viewModel::playNext,
            onSeekBack = { perform(PlayerAction.SEEK_BACK) },
            onSeekForward = { perform(PlayerAction.SEEK_FORWARD) },
            onBackTap = { finishWithResult() },
            onToggleVideoFill = viewModel::toggleVideoFill,
            onBackToStremio = { finishWithResult() },
        )
        setContent { FfTheme { PlayerActivityOnCreateContent(this) } }
        lifecycleScope.launch { collectPlayerEffects() }
    }

    /** Picks up where the screen left off: a new player, or the gate checked again. */
    override fun onStart() {
        super.onStart()
        when {
            request == null -> Unit
            playerReady -> if (player == null) startPlayer()
            // The recheck loop of this prompt picks the nudge up as it restarts.
            gateDecision is GateDecision.BlockedNoEntitlement -> gateRecheck.checkNow()
            else -> checkGateOnce()
        }
    }

    /** Saves the position and lets the player go; onStart builds a new one. */
    override fun onStop() {
        player?.let(::saveResumePosition)
        releasePlayer()
        super.onStop()
    }

    /**
     * One gate check outside the recheck loop: on opening, on coming back, after linking or
     * leaving.
     */
    private fun checkGateOnce() {
        lifecycleScope.launch { GateDecisionHandler(this@PlayerActivity)(GateEvaluation()()) }
    }

    /**
     * Starts the player once access is allowed, and puts the gate back when access ends; a TV
     * that must be linked shows its code and checks again once it is linked.
     */
    internal suspend fun applyGateDecision(request: PlaybackRequest, decision: GateDecision) {
        gateDecision = decision
        if (decision == GateDecision.Allowed) {
            activation.stop()
            if (!playerReady) {
                playerReady = true
                // A stopped screen starts its player in onStart instead.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startPlayer()
            }
            return
        }
        // Access ended: the gate replaces the player.
        if (playerReady) {
            playerReady = false
            releasePlayer()
        }
        // The TV is linked with a code; once linked it checks again.
        if (GatePrompt.forDecision(decision, isTouchDevice)?.linkCode == true) {
            activation.start()
            activation.state.first(GateLinkedCheck())
            checkGateOnce()
        }
    }

    /** A player listened to by this screen; software decoders first after a decoder failure. */
    private fun buildPlayer(): ExoPlayer {
        val selector = if (viewModel.hasRetriedSoftwareDecoder()) {
            SoftwareCodecPreference.softwareFirstSelector
        } else {
            MediaCodecSelector.DEFAULT
        }
        val renderers = DefaultRenderersFactory(this).setMediaCodecSelector(selector)
        return ExoPlayer.Builder(this, renderers)
            .build()
            .also { it.addListener(listener) }
    }

    /** Plays the request from the start position it asks for, or from a recent saved one. */
    private fun startPlayer() {
        val request = request ?: return
        val exo = buildPlayer()
        mute = MuteController(PlayerActivityStartVolume(exo))
        val saved = resumeStore.get(ResumeKey.forRequest(request))
        val start = ResumeDecision.choose(
            request.startPositionMs,
            saved?.positionMs,
            saved?.let { System.currentTimeMillis() - it.savedAtMs },
        )
        // Only a saved position that wins over the request's own is announced as a resume.
        if (saved != null && start == saved.positionMs && start != request.startPositionMs) {
            viewModel.onResumed(start)
        }
        play(exo, MediaItem.fromUri(request.uri), start)
    }

    /**
     * Plays [item] on [exo] from [positionMs] and restarts the loops that run beside playback:
     * the gate, the ticks, resume saving, subtitle sideloading, the embedded text track and, for
     * a torrent stream, the transfer poller.
     */
    private fun play(exo: ExoPlayer, item: MediaItem, positionMs: Long) {
        player = exo
        exo.setMediaItem(item, positionMs)
        exo.prepare()
        loops?.cancel()
        loops = lifecycleScope.launch {
            launch { GateJobLoop(this@PlayerActivity, exo)(this) }
            launch { runPlaybackTicks(this@PlayerActivity, exo) }
            launch { ResumeSaveLoop(exo, this@PlayerActivity)(this) }
            launch { collectSideloadModes(exo) }
            launch {
                viewModel.ui.map { it.mode is FilterMode.Embedded }
                    .distinctUntilChanged()
                    .collect { embedded -> if (embedded) selectEmbeddedText(exo) }
            }
            StreamUrl.parse(request?.uri)?.let { stream ->
                val poller = TorrentStatsPoller(StremioServerClient(baseUrl = stream.baseUrl))
                launch { runTransferPoller(poller, stream, nextEpisodeArmed) }
            }
        }
    }

    /** Stops the loops and the player; the volume goes back to where it was. */
    private fun releasePlayer() {
        loops?.cancel()
        player?.release()
        player = null
        mute = MuteController(PlayerActivityReleaseVolume)
    }

    /** The player's events: readiness starts filtering, its end, cues to mute on, and errors. */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val exo = player ?: return
            viewModel.onBuffering(playbackState == Player.STATE_BUFFERING)
            when (playbackState) {
                // The tracks are known once ready: filtering picks its source from them.
                Player.STATE_READY -> request?.let { r ->
                    val text = exo.currentTracks.groups.any(::isUsableText)
                    viewModel.startFiltering(r, text, exo.duration)
                }
                Player.STATE_ENDED -> {
                    playbackCompleted = true
                    saveResumePosition(exo)
                    SettingsStore(this@PlayerActivity).recordCompletedSession()
                    viewModel.onPlaybackEnded()
                }
            }
        }

        // The view model notes, once, that playback has begun.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) viewModel.onPlaybackBegan()
        }

        // Only the Embedded mode filters by cue; the Timeline mode mutes by position.
        override fun onCues(cueGroup: CueGroup) {
            (viewModel.ui.value.mode as? FilterMode.Embedded)?.let { mode ->
                applyMute(mode.source.shouldMute(cueGroup.cues.map { cue -> cue.text }))
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "playback error ${error.errorCode}: ${error.message}", FailureCause(error))
            val exo = player ?: return
            val retried = viewModel.hasRetriedSoftwareDecoder()
            if (!DecoderRetryPolicy.shouldRetry(error.errorCode, retried)) {
                val format = (error as? ExoPlaybackException)?.rendererFormat
                viewModel.onError(PlaybackErrorText.describe(error.errorCode, format))
                return
            }
            // One more try with software decoders first, from where it stopped.
            viewModel.markSoftwareDecoderRetried()
            val position = exo.currentPosition
            releasePlayer()
            val retry = buildPlayer()
            mute = MuteController(PlayerActivityRetryVolume(retry))
            play(retry, MediaItem.fromUri(request?.uri ?: return), position)
        }
    }

    /** Whether [group] is a text track whose cues can be filtered. */
    private fun isUsableText(group: Tracks.Group) =
        group.type == C.TRACK_TYPE_TEXT &&
            TextTrackDetector.isUsable(group.getTrackFormat(0).sampleMimeType)

    /**
     * Media3 selects a text track by itself only when it is flagged default or forced, or matches
     * a preferred language, so the Embedded mode selects the usable one for its cues to reach
     * onCues.
     */
    private fun selectEmbeddedText(exo: ExoPlayer) {
        val group = exo.currentTracks.groups.firstOrNull(::isUsableText) ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
    }

    /** Mutes or unmutes the player and shows it. */
    internal fun applyMute(muted: Boolean) {
        mute.setMuted(muted)
        viewModel.onMutedChanged(muted)
    }

    /** Mutes or unmutes for the current position; the next position at which that can change. */
    internal fun evaluateNow(): Long? {
        val mode = viewModel.ui.value.mode as? FilterMode.Timeline ?: return null
        val decision = mode.scheduler.evaluate(player?.currentPosition ?: return null)
        applyMute(decision.muted)
        return decision.nextBoundaryMs
    }

    /** Saves, forgets or keeps the resume position of the request, as [ResumeDecision] says. */
    internal fun saveResumePosition(exo: ExoPlayer) {
        val key = ResumeKey.forRequest(request ?: return)
        when (ResumeDecision.saveAction(exo.currentPosition, exo.duration, playbackCompleted)) {
            ResumeDecision.SaveAction.SAVE ->
                resumeStore.save(key, exo.currentPosition, System.currentTimeMillis())
            ResumeDecision.SaveAction.FORGET -> resumeStore.remove(key)
            ResumeDecision.SaveAction.IGNORE -> Unit
        }
    }

    /** Adds the subtitle file of [mode] to the playing item, keeping the position. */
    internal fun sideload(exo: ExoPlayer, mode: FilterMode.Timeline) {
        val mimeType = if (mode.format == SubtitleFormat.VTT) {
            MimeTypes.TEXT_VTT
        } else {
            MimeTypes.APPLICATION_SUBRIP
        }
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(mode.subtitleFile))
            .setMimeType(mimeType)
            .setLanguage(mode.lang)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()
        val item = MediaItem.Builder()
            .setUri(request?.uri ?: return)
            .setSubtitleConfigurations(listOf(subtitle))
            .build()
        exo.setMediaItem(item, exo.currentPosition)
        exo.prepare()
        subtitlesSideloaded = true
    }

    /**
     * Plays [next] in place of the current item. The first hand-off position is kept, so that
     * Stremio later hears how far the item it started got.
     */
    internal fun switchTo(next: PlaybackRequest) {
        val exo = player ?: return
        saveResumePosition(exo)
        handOffPositionMs = HandBack.rememberHandOffPosition(handOffPositionMs, exo.currentPosition)
        switchedEpisode = true
        viewModel.prepareForSwitch(next)
        request = next
        subtitlesSideloaded = false
        playbackCompleted = false
        nextEpisodeArmed.element = false
        play(exo, MediaItem.fromUri(next.uri), 0)
        StreamUrl.parse(next.uri)?.let { stream ->
            lifecycleScope.launch(Dispatchers.IO) { logTransferAtSwitch(stream, stream.fileIndex) }
        }
    }

    /**
     * Leaves playback with the result for [exit]: to the episode Stremio should show after a
     * switch, else back to Stremio's last screen.
     */
    internal fun finishWithResult(exit: HandBack.Exit = HandBack.Exit.EXPLICIT) {
        setHandBackResult(exit)
        when (val target = HandBack.target(switchedEpisode, request, viewModel.showImdbId)) {
            is HandBack.Target.DeepLink -> openInStremio(Uri.parse(target.uri))
            HandBack.Target.StremioLastScreen -> finish()
        }
    }

    /** Saves the resume position and sets the result Stremio gets for leaving by [exit]. */
    internal fun setHandBackResult(exit: HandBack.Exit) {
        val exo = player
        exo?.let(::saveResumePosition)
        val outcome = HandBack.outcome(
            exit,
            playbackCompleted,
            viewModel.autoPlayNext,
            RESULT_OK,
            RESULT_CANCELED,
        )
        val data = Intent().putExtra(EXTRA_END_BY, outcome.endBy)
        HandBack.resultPosition(request, handOffPositionMs, exo?.currentPosition, switchedEpisode)
            ?.let { data.putExtra(EXTRA_POSITION, it.toInt()) }
        setResult(outcome.resultCode, data)
    }

    /** Opens [uri] in Stremio and leaves; with no app to open it, it just leaves. */
    internal fun openInStremio(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "nothing opens $uri")
        }
        finish()
    }

    /** Opens the phone account flow on [screen], such as sign-in or the paywall. */
    internal fun openAccountScreen(screen: String) {
        startActivity(
            Intent(this, AccountActivity::class.java)
                .putExtra(AccountActivity.EXTRA_SCREEN, screen),
        )
    }

    /** Takes this TV out of its household so that it can be linked to another account. */
    fun linkDifferentAccount() {
        leavingHousehold = true
        leaveError = null
        lifecycleScope.launch {
            HouseholdExit(AccountGraph.accounts, AccountGraph.devices).leave()
                .onSuccess { checkGateOnce() }
                .onFailure { leaveError = HouseholdExit.messageFor(it) }
            leavingHousehold = false
        }
    }

    /** Reads the current UI state. */
    private inline fun <T> ui(read: PlayerUiState.() -> T): T = viewModel.ui.value.read()

    /** The stop screen's choices in order: retry, watch without filtering, back to Stremio. */
    private fun stopScreenChoice(index: Int) = when (index) {
        0 -> viewModel.retry()
        1 -> viewModel.playWithoutFiltering()
        else -> finishWithResult()
    }

    /** Carries out a remote or touch action on the player and the view model. */
    private fun perform(action: PlayerAction) {
        val exo = player
        when (action) {
            // Play stays locked while the filter mode doesn't allow playback yet.
            PlayerAction.TOGGLE_PLAY -> exo?.let {
                if (ui { mode.allowsPlayback }) it.playWhenReady = !it.playWhenReady
            }
            PlayerAction.TOGGLE_PLAY_AND_CONTROLS -> {
                perform(PlayerAction.TOGGLE_PLAY)
                viewModel.showControls()
            }
            PlayerAction.SEEK_BACK, PlayerAction.SEEK_FORWARD -> exo?.let {
                val step = if (action == PlayerAction.SEEK_BACK) -SEEK_BACK_MS else SEEK_FORWARD_MS
                it.seekTo(PlayerTouchMap.clampSeekMs(it.currentPosition + step, it.duration))
                viewModel.showControls()
            }
            PlayerAction.OPEN_MENU -> viewModel.openMenu(
                TrackMenuState(ui { showSubtitles }, audioOptions(), ui { videoFill }),
            )
            PlayerAction.MENU_UP -> viewModel.updateMenu(MenuUpAction)
            PlayerAction.MENU_DOWN -> viewModel.updateMenu(MenuDownAction)
            PlayerAction.MENU_SELECT -> ui { menu }?.let { applyMenuSelection(it.selection()) }
            PlayerAction.SHOW_CONTROLS -> viewModel.showControls()
            PlayerAction.TOGGLE_CONTROLS -> viewModel.toggleControls()
            PlayerAction.STOP_SCREEN_UP -> viewModel.stopScreenUp()
            PlayerAction.STOP_SCREEN_DOWN -> viewModel.stopScreenDown()
            PlayerAction.STOP_SCREEN_SELECT -> stopScreenChoice(ui { stopScreenIndex })
            PlayerAction.NEXT_EPISODE -> viewModel.playNext()
            PlayerAction.CARD_UP -> viewModel.onCardEvent(EndCardEvent.Up)
            PlayerAction.CARD_DOWN -> viewModel.onCardEvent(EndCardEvent.Down)
            PlayerAction.CARD_LEFT -> viewModel.onCardEvent(EndCardEvent.Left)
            PlayerAction.CARD_RIGHT -> viewModel.onCardEvent(EndCardEvent.Right)
            PlayerAction.CARD_SELECT -> viewModel.onCardEvent(EndCardEvent.Select)
            PlayerAction.CARD_CANCEL -> viewModel.onCardEvent(EndCardEvent.Cancel)
        }
    }

    /** The audio tracks for the menu, named by label, else language, else number. */
    private fun audioOptions(): List<AudioOption> =
        player?.currentTracks?.groups.orEmpty()
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .mapIndexed { i, group ->
                val format = group.getTrackFormat(0)
                AudioOption(format.label ?: format.language ?: "Track ${i + 1}", group.isSelected)
            }

    /** Applies the track menu's choice: subtitles on or off, an audio track, or the picture. */
    private fun applyMenuSelection(selection: MenuSelection) {
        when (selection) {
            MenuSelection.ToggleSubtitles -> {
                val show = !ui { showSubtitles }
                // The choice is the household's, so it is saved there.
                lifecycleScope.launch {
                    AccountGraph.householdSettings.update(
                        if (show) {
                            { settings -> settings.copy(showSubtitles = true) }
                        } else {
                            HouseholdSettingsReset
                        },
                    )
                }
                viewModel.updateMenu(ShowMenuUpdate(show))
            }
            is MenuSelection.SelectAudio -> player?.let { exo ->
                val group = exo.currentTracks.groups
                    .filter { it.type == C.TRACK_TYPE_AUDIO }
                    .getOrNull(selection.audioIndex) ?: return
                exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
                    .build()
                viewModel.closeMenu()
            }
            MenuSelection.ToggleVideoFill -> {
                viewModel.toggleVideoFill()
                viewModel.updateMenu(FillMenuUpdate(ui { videoFill }))
            }
        }
    }

    /** Remote keys by what is on screen: the menu, the stop screen, the end card, or playback. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Before playback the gate screen's own controls take the keys.
        if (!playerReady) return super.onKeyDown(keyCode, event)
        val select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        // The stall card's only choice is "Back to Stremio", so OK picks it, as its button does.
        if (select && ui { menu == null && transfer?.stalled == true }) {
            finishWithResult()
            return true
        }
        val action = when {
            ui { menu } != null -> when {
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> PlayerAction.MENU_UP
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> PlayerAction.MENU_DOWN
                select -> PlayerAction.MENU_SELECT
                else -> null
            }
            ui { mode } is FilterMode.Unfiltered -> when {
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> PlayerAction.STOP_SCREEN_UP
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> PlayerAction.STOP_SCREEN_DOWN
                select -> PlayerAction.STOP_SCREEN_SELECT
                else -> null
            }
            ui { endCard.visible } -> when {
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> PlayerAction.CARD_UP
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> PlayerAction.CARD_DOWN
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> PlayerAction.CARD_LEFT
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> PlayerAction.CARD_RIGHT
                select -> PlayerAction.CARD_SELECT
                else -> null
            }
            else -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> PlayerAction.TOGGLE_PLAY
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PlayerAction.TOGGLE_PLAY
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> PlayerAction.SEEK_BACK
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                -> PlayerAction.SEEK_FORWARD
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MENU -> PlayerAction.OPEN_MENU
                KeyEvent.KEYCODE_DPAD_DOWN -> PlayerAction.SHOW_CONTROLS
                KeyEvent.KEYCODE_MEDIA_NEXT -> PlayerAction.NEXT_EPISODE
                else -> null
            }
        } ?: return super.onKeyDown(keyCode, event)
        perform(action)
        return true
    }

    /** Back closes the menu, then the end card, then leaves playback. */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        when {
            ui { menu } != null -> viewModel.closeMenu()
            ui { endCard.visible } -> viewModel.onCardEvent(EndCardEvent.Cancel)
            else -> finishWithResult()
        }
    }

    private companion object {
        const val TAG = "FFPlayer"
        const val SEEK_BACK_MS = 10_000L
        const val SEEK_FORWARD_MS = 30_000L

        // The result extras external players return to Stremio.
        const val EXTRA_POSITION = "position"
        const val EXTRA_END_BY = "end_by"
    }
}
