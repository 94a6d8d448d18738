/*
 * Keeps the player screen's whole state as one immutable PlayerUiState in a StateFlow, and sends
 * one-shot navigation requests as PlayerEffects through a SharedFlow. For each item,
 * startFiltering picks how profanity filtering is fed: off, cue by cue over an embedded text
 * track, or a network subtitle resolve whose cues are scanned into a timeline. Later household
 * profile changes go through ProfileChangePolicy to rebuild that choice. Progress ticks drive the
 * end card: near the end it prefetches the next request's subtitles or asks Cinemeta what follows.
 * Card events pass through EndCardReducer, whose effects turn into PlayerEffects and a one-second
 * countdown. prepareForSwitch must run before each new item so the once-per-item guards, jobs and
 * cached cues start over.
 */
package com.galvito.player

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galvito.account.AccountGraph
import com.galvito.core.filter.Profile
import com.galvito.core.profanity.Dictionary
import com.galvito.core.profanity.ProfanityScanner
import com.galvito.core.profanity.TermMatcher
import com.galvito.core.timeline.FilterScheduler
import com.galvito.household.HouseholdSettingsRepository
import com.galvito.settings.SettingsStore
import com.galvito.stremio.StreamUrl
import com.galvito.stremio.StremioDeepLink
import com.galvito.stremio.TorrentFile
import com.galvito.subtitles.CinemetaCache
import com.galvito.subtitles.CinemetaCatalogEntry
import com.galvito.subtitles.CinemetaClient
import com.galvito.subtitles.ContentType
import com.galvito.subtitles.EmbeddedTrackSource
import com.galvito.subtitles.HttpClients
import com.galvito.subtitles.HttpMovieHasher
import com.galvito.subtitles.MovieHasher
import com.galvito.subtitles.Resolution
import com.galvito.subtitles.ResolveStep
import com.galvito.subtitles.StremioSubtitlesClient
import com.galvito.subtitles.SubtitleCache
import com.galvito.subtitles.SubtitleResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Takes the Application so subtitle resolution can reach the cache directory and content resolver;
 * every coroutine here runs in viewModelScope and so ends when the view model is cleared.
 */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * App-level settings live here (addon URL, Cinemeta URL, video fill), while profile, subtitle
     * toggle, auto-play and finish behaviour come from the household repository.
     */
    private val settingsStore = SettingsStore(application)
    private val household: HouseholdSettingsRepository

    /**
     * Must run before the property initializers below that read household; Kotlin runs
     * initializers and init blocks in declaration order, so this block has to stay above them.
     */
    init {
        AccountGraph.init(application)
        household = AccountGraph.householdSettings
    }

    /**
     * Captured once at construction, unlike cinemetaBaseUrl, which subtitleResolver reads again on
     * every call.
     */
    private val addonBaseUrl = settingsStore.addonBaseUrl

    /**
     * The profile the current timeline was built for. Starts at the
     * household's profile when the player is created.
     */
    private var appliedProfile: Profile = household.settings.value.profile

    /**
     * Seeded from the household's subtitle toggle and the stored video fill; every change goes
     * through update so concurrent writers from main and IO coroutines don't overwrite each
     * other's fields.
     */
    internal val _ui = MutableStateFlow(
        PlayerUiState(showSubtitles = household.settings.value.showSubtitles,
            videoFill = settingsStore.videoFill),
    )
    val ui: StateFlow<PlayerUiState> = _ui.asStateFlow()

    /**
     * DictionaryProvider runs on first access, which can be the main thread (embedded path) or an
     * IO thread (resolve or rescan).
     */
    private val dictionary: Dictionary by lazy(DictionaryProvider)
    /**
     * Both callers treat a null from retry as "nothing to re-run" and return without touching
     * state.
     */
    private val retryGate = RetryGate()

    /** The running subtitle resolve, if any. */
    private var resolveJob: Job? = null

    /** The last resolve inputs, so a profile change can rebuild without re-resolving. */
    private var lastFound: Resolution.Found? = null
    /**
     * Kept with lastFound so a profile change can reach the same decision without the player
     * reporting these again.
     */
    private var lastHasUsableTextTrack = false
    /**
     * -1 marks an unknown duration, the same sentinel prepareForSwitch writes into the UI state.
     */
    private var lastDurationMs = -1L

    init {
        // Live profile changes rebuild in place; the first emission is the
        // snapshot already applied, so start from the second.
        viewModelScope.launch {
            // distinctUntilChanged keeps unrelated household edits, such as auto-play, from
            // triggering a rebuild.
            household.settings.map { it.profile }
                .distinctUntilChanged()
                .drop(1)
                .collect { newProfile -> onProfileChanged(newProfile) }
        }
        // The subtitle-track toggle is a household setting; follow its changes.
        // Seeded from the stored toggle.
        viewModelScope.launch {
            // drop(1) skips the value that already seeded _ui, so only real changes reach
            // setShowSubtitles.
            household.settings.map { it.showSubtitles }
                .distinctUntilChanged()
                .drop(1)
                .collect { setShowSubtitles(it) }
        }
    }

    /**
     * With no replay, an effect emitted while nothing collects is not kept for a later collector;
     * the extra buffer lets tryEmit succeed without suspending for up to eight effects a slow
     * collector hasn't taken yet.
     */
    private val _effects = MutableSharedFlow<PlayerEffect>(extraBufferCapacity = 8)
    val effects: SharedFlow<PlayerEffect> = _effects.asSharedFlow()

    /**
     * Makes startFiltering run once per item; only prepareForSwitch sets it back to false.
     */
    private var started = false
    /**
     * One-way flag for the current item; only prepareForSwitch clears it.
     */
    private var softwareDecoderRetried = false

    fun hasRetriedSoftwareDecoder(): Boolean = softwareDecoderRetried

    fun markSoftwareDecoderRetried() {
        softwareDecoderRetried = true
    }

    /**
     * Only replaces the request; the reset of per-item state happens in prepareForSwitch.
     */
    fun setRequest(request: PlaybackRequest) {
        _ui.update { it.copy(request = request) }
    }

    /** Picks the filter source once per item: off, the embedded text track, or a network resolve. */
    fun startFiltering(request: PlaybackRequest, hasUsableTextTrack: Boolean, durationMs: Long = -1L) {
        // A second call for the same item is ignored even if it brings different arguments.
        if (started) return
        started = true
        // Remembered before the OFF check, so a later switch away from OFF still has a request to
        // resolve.
        retryGate.remember(request)
        lastHasUsableTextTrack = hasUsableTextTrack
        lastDurationMs = durationMs

        // Read live rather than from the constructor snapshot, so a profile picked before playback
        // started is the one applied.
        val profile = household.settings.value.profile
        appliedProfile = profile
        if (profile == Profile.OFF) {
            Log.i(TAG, "profile OFF: no subtitle resolution")
            setMode(FilterMode.Off)
            return
        }

        if (hasUsableTextTrack) {
            // Embedded cues are filtered as they arrive: no network resolve.
            Log.i(TAG, "embedded text track found: filtering cue by cue")
            // Both modes are set back to back on one thread; StateFlow conflates, so a collector
            // may see only the Embedded mode.
            setMode(FilterMode.Pending(embeddedTrack = true))
            setMode(FilterMode.Embedded(EmbeddedTrackSource(TermMatcher(dictionary), profile)))
            return
        }

        resolveViaNetwork(request, durationMs)
    }

    /**
     * Called by the household collector with each new distinct profile; it compares against the
     * profile actually applied, not the previous emission.
     */
    internal fun onProfileChanged(newProfile: Profile) {
        val applied = appliedProfile
        // Recorded even before start, though startFiltering re-reads the household profile anyway.
        appliedProfile = newProfile
        if (!started) return // before startFiltering there's nothing in flight to rebuild

        // hasCachedCues is true only after a network resolve returned Found for this item, so
        // embedded or never-resolved items can't be rescanned.
        val action = ProfileChangePolicy.decide(
            mode = _ui.value.mode,
            current = applied,
            newProfile = newProfile,
            hasUsableTextTrack = lastHasUsableTextTrack,
            hasCachedCues = lastFound != null,
        )
        Log.i(TAG, "profile changed $applied -> $newProfile: $action")
        when (action) {
            ProfileChangeAction.NoOp -> Unit
            ProfileChangeAction.SetOff -> setMode(FilterMode.Off)
            ProfileChangeAction.RebuildEmbedded ->
                setMode(FilterMode.Embedded(EmbeddedTrackSource(TermMatcher(dictionary), newProfile)))
            ProfileChangeAction.RebuildTimeline -> rescanCachedCues(newProfile)
            ProfileChangeAction.ResolveViaNetwork -> {
                // Prefers the gate's request for the current mode, then the one in the UI state;
                // with neither, the change is dropped. The stop-screen highlight goes back to the
                // first button because the screen will reappear fresh.
                val request = retryGate.retry(_ui.value.mode) ?: _ui.value.request ?: return
                _ui.update { it.copy(stopScreenIndex = 0) }
                resolveViaNetwork(request, lastDurationMs)
            }
        }
    }

    /** Re-run the scan over the cues already in hand — same timeline the pipeline would have
     *  built for the new profile, without a round trip to the subtitle service. */
    private fun rescanCachedCues(newProfile: Profile) {
        // Without cached cues nothing happens and the current mode stays.
        val found = lastFound ?: return
        // The scan walks every cue, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val timeline = ProfanityScanner(dictionary, newProfile).scan(found.cues)
            setMode(
                FilterMode.Timeline(
                    scheduler = FilterScheduler(timeline),
                    lang = found.lang,
                    subtitleFile = found.file,
                    format = found.format,
                ),
            )
        }
    }

    /** Re-runs the whole pipeline for the last request — the stop screen's Retry. */
    fun retry() {
        // Returns without any change when the gate gives no request for the current mode.
        val request = retryGate.retry(_ui.value.mode) ?: return
        _ui.update { it.copy(stopScreenIndex = 0) }
        // Uses the UI's latest reported duration rather than lastDurationMs, which
        // resolveViaNetwork then overwrites.
        resolveViaNetwork(request, _ui.value.durationMs)
    }

    /** The stop screen's "Watch without filtering" — confirms and releases playback. */
    fun playWithoutFiltering() {
        // Acts only from Unfiltered; the reason is carried into the acknowledged mode unchanged.
        val unfiltered = _ui.value.mode as? FilterMode.Unfiltered ?: return
        setMode(FilterMode.UnfilteredAcknowledged(unfiltered.reason))
    }

    /** Moves the stop screen's button highlight, clamped to the first and last button. */
    fun stopScreenUp() =
        _ui.update { it.copy(stopScreenIndex = (it.stopScreenIndex - 1).coerceAtLeast(0)) }

    /**
     * With STOP_SCREEN_LAST_INDEX at 2 there are three positions: from 2, down stays at 2; from 0,
     * up stays at 0.
     */
    fun stopScreenDown() =
        _ui.update {
            it.copy(stopScreenIndex = (it.stopScreenIndex + 1).coerceAtMost(STOP_SCREEN_LAST_INDEX))
        }

    /**
     * Builds a fresh resolver with fresh clients on every call; both caches are rooted in the app
     * cache directory, so results persist across calls.
     */
    private fun subtitleResolver(): SubtitleResolver {
        val app: Application = getApplication()
        val httpClient = HttpClients.default()
        return SubtitleResolver(
            cinemeta = CinemetaClient(httpClient, settingsStore.cinemetaBaseUrl),
            hasher = MovieHasher(HttpMovieHasher(httpClient), app.contentResolver),
            subtitles = StremioSubtitlesClient(httpClient, addonBaseUrl),
            cache = SubtitleCache(app.cacheDir),
            cinemetaCache = CinemetaCache(app.cacheDir),
        )
    }

    /** Shared by the startup path, the retry button and profile changes. */
    private fun resolveViaNetwork(request: PlaybackRequest, durationMs: Long) {
        // Stored so a later profile-driven resolve reuses the same duration.
        lastDurationMs = durationMs
        setMode(FilterMode.Pending())
        // A newer resolve, or a switch to another item, replaces this one.
        resolveJob?.cancel()
        resolveJob = viewModelScope.launch(Dispatchers.IO) {
            val resolver = subtitleResolver()
            // Read inside the job so a profile change between launch and start is honoured.
            val profile = household.settings.value.profile
            appliedProfile = profile
            // Resolver progress feeds the spinner; any failure must end in a
            // terminal mode rather than leave the spinner running.
            val mode = try {
                // The isActive check keeps a cancelled resolve from replacing the newer resolve's
                // spinner step.
                val onProgress = { step: ResolveStep -> if (isActive) setMode(FilterMode.Pending(step)) }
                when (val result = resolver.resolve(request, durationMs, onProgress = onProgress)) {
                    is Resolution.Found -> {
                        // A cancelled resolve leaves its cues and mode to the one that replaced it.
                        ensureActive()
                        // Cue extraction + scan take a beat on a long file — show it.
                        lastFound = result
                        // Stored before scanning, so a profile change arriving mid-scan can
                        // already rescan these cues.
                        setMode(FilterMode.Pending(ResolveStep.SCAN))

                        val timeline = ProfanityScanner(dictionary, profile).scan(result.cues)
                        Log.i(TAG, "timeline built from ${result.cues.size} cues (${result.lang}, ${result.format})")
                        setMode(FilterMode.Pending(ResolveStep.READY))
                        FilterMode.Timeline(
                            scheduler = FilterScheduler(timeline),
                            lang = result.lang,
                            subtitleFile = result.file,
                            format = result.format,
                        )
                    }
                    is Resolution.NotFound -> FilterMode.Unfiltered(result.reason)
                }
            } catch (e: Exception) {
                // CancellationException is an Exception too, so a cancelled resolve also lands
                // here; the ensureActive below then rethrows it and the Unfiltered mode is never
                // set.
                Log.e(TAG, "resolver failed", e)
                FilterMode.Unfiltered("resolver failed: ${e.message}")
            }
            // Whether the outcome is a timeline, NotFound or a failure, a job cancelled meanwhile
            // stops here and leaves the mode to its replacement.
            ensureActive()
            setMode(mode)
        }
    }

    fun onResumed(positionMs: Long) {
        _ui.update { it.copy(resumedFromMs = positionMs) }
    }

    fun onMutedChanged(muted: Boolean) = _ui.update { it.copy(muted = muted) }

    /**
     * The error stays in the state until prepareForSwitch clears it.
     */
    fun onError(message: String) = _ui.update { it.copy(error = message) }

    /** Shows or hides the subtitle track in the UI state. */
    fun setShowSubtitles(show: Boolean) {
        _ui.update { it.copy(showSubtitles = show) }
    }

    /**
     * Persisted first, so the next player instance starts with the same fill.
     */
    fun setVideoFill(fill: Boolean) {
        settingsStore.videoFill = fill
        _ui.update { it.copy(videoFill = fill) }
    }

    fun toggleVideoFill() = setVideoFill(!_ui.value.videoFill)

    private var hideControlsJob: Job? = null

    /** Shows the bar; a non-null [autoHideMs] arms the auto-hide. */
    fun showControls(autoHideMs: Long? = CONTROLS_HIDE_MS) {
        hideControlsJob?.cancel()
        _ui.update { it.copy(controlsVisible = true) }
        // Each call cancels the previous timer, so showing at 0 s and again at 3 s hides the bar
        // at 7 s.
        hideControlsJob = autoHideMs?.let { hideAfterMs -> viewModelScope.launch {
            delay(hideAfterMs)
            _ui.update { it.copy(controlsVisible = false) }
        } }
    }

    fun toggleControls() =
        if (_ui.value.controlsVisible) {
            // Cancels the pending hide so it can't fire after a later show.
            hideControlsJob?.cancel()
            _ui.update { it.copy(controlsVisible = false) }
        } else {
            showControls()
        }

    fun openMenu(menu: TrackMenuState) = _ui.update { it.copy(menu = menu) }
    fun closeMenu() = _ui.update { it.copy(menu = null) }
    /**
     * With no menu open, the transform isn't applied and menu stays null.
     */
    fun updateMenu(transform: (TrackMenuState) -> TrackMenuState) =
        _ui.update { it.copy(menu = it.menu?.let(transform)) }

    fun onTransfer(transfer: TransferState?) = _ui.update { it.copy(transfer = transfer) }

    fun onBuffering(buffering: Boolean) = _ui.update { it.copy(buffering = buffering) }
    /**
     * Returning the same state skips building a new one once playback has begun.
     */
    fun onPlaybackBegan() = _ui.update { if (it.playbackBegun) it else it.copy(playbackBegun = true) }

    /** Progress tick: feeds the control bar AND evaluates the end-card trigger —
     *  one timer, one place to reason about "near the end". */
    fun onProgress(positionMs: Long, durationMs: Long, isPlaying: Boolean) {
        // Written on every tick, before the end-card check reads the UI state.
        _ui.update { it.copy(positionMs = positionMs, durationMs = durationMs, isPlaying = isPlaying) }
        // Within the window this runs on every tick; the PreRoll event goes out only while the
        // card is Hidden, and lookUpCinemeta guards repeats itself through cinemetaJob.
        if (EndCardPolicy.shouldPreRoll(positionMs, durationMs)) {
            if (_ui.value.endCard == EndCardState.Hidden) card(EndCardEvent.PreRoll)
            preRoll(positionMs, durationMs)
        }
    }

    /**
     * The pre-roll window ([EndCardPolicy]): with a next request its subtitles
     * are prefetched, otherwise Cinemeta is asked about what comes after.
     */
    private fun preRoll(positionMs: Long, durationMs: Long) {
        // Nothing to look ahead from without a current request.
        val request = _ui.value.request ?: return
        val next = _ui.value.nextRequest
        if (next != null) prefetchSubtitles(positionMs, durationMs, next)
        else lookUpCinemeta(request)
    }

    /** Resolves the next request's subtitles ahead of time and arms the card
     *  with the outcome, unless the current item changed meanwhile. */
    private fun prefetchSubtitles(positionMs: Long, durationMs: Long, next: PlaybackRequest) {
        if (household.settings.value.profile == Profile.OFF) return // filtering off: nothing to prefetch
        // Captured so the callback can tell whether the item changed while resolving.
        val owner = _ui.value.request
        // Created once per item and reused on later ticks; prepareForSwitch drops it.
        val prefetcher = this.prefetcher
            ?: NextEpisodePrefetcher(viewModelScope, subtitleResolver()).also { this.prefetcher = it }
        prefetcher.maybeStart(positionMs, durationMs, next) { resolution ->
            if (_ui.value.request != owner) return@maybeStart // the item changed while resolving
            // Found arms NextEpisode; any other resolution arms SubtitlesMissing.
            armEndCard(
                if (resolution is Resolution.Found) EndCardVariant.NextEpisode
                else EndCardVariant.SubtitlesMissing,
            )
        }
    }

    /** One Cinemeta lookup per item; cleared when switching items. */
    private var cinemetaJob: Job? = null

    /**
     * Looks the item up on Cinemeta for the end card: the next episode in
     * Stremio, otherwise suggestions when the finish setting wants them.
     */
    private fun lookUpCinemeta(request: PlaybackRequest) {
        // A job, running or finished, blocks another lookup until prepareForSwitch clears it, so a
        // lookup that found nothing isn't retried for this item.
        if (cinemetaJob != null) return
        val current = request.seasonEpisode
        val wantsSuggestions =
            EndCardPolicy.wantsSuggestions(EndCardVariant.Finished, household.settings.value.onFinish)
        // A request with no season/episode and no wish for suggestions has nothing to look up.
        if (current == null && !wantsSuggestions) return
        cinemetaJob = viewModelScope.launch(Dispatchers.IO) {
            val app: Application = getApplication()
            val http = HttpClients.default()
            val cinemeta = EndCardCinemeta(
                CinemetaClient(http, settingsStore.cinemetaBaseUrl),
                CinemetaCache(app.cacheDir),
            )
            val subject = cinemeta.subject(request) ?: return@launch
            showImdbId = subject.imdbId
            // Drops the result if the player moved to another item during the subject lookup.
            if (_ui.value.request != request) return@launch
            // Only requests with a season/episode ask for the next episode; the current time goes
            // to the lookup with the subject.
            val nextInStremio = current?.let { cinemeta.nextInStremio(subject, it, System.currentTimeMillis()) }
            // A next episode in Stremio wins over suggestions.
            if (nextInStremio != null) {
                _ui.update { it.copy(nextInStremio = nextInStremio) }
                armEndCard(EndCardVariant.NextEpisodeInStremio)
                return@launch
            }
            if (!wantsSuggestions) return@launch
            val suggestions: List<CinemetaCatalogEntry> = cinemeta.suggestions(subject)
            // Checked again because fetching suggestions is another round trip.
            if (_ui.value.request == request) {
                _ui.update { it.copy(suggestions = suggestions) }
            }
        }
    }

    /**
     * Every mode change, from main or IO coroutines, goes through this one update.
     */
    internal fun setMode(mode: FilterMode) {
        _ui.update { it.copy(mode = mode) }
    }

    // ── End card: events go through [EndCardReducer]; its effects come out as [PlayerEffect]s ──

    private var countdownJob: Job? = null
    private var prefetcher: NextEpisodePrefetcher? = null

    /**
     * Volatile because IO coroutines write it while other threads read it through the public
     * getter.
     */
    @Volatile
    var showImdbId: String? = null
        private set

    /** The household's auto-play preference. */
    val autoPlayNext: Boolean get() = household.settings.value.autoPlayNext

    /** Fills [showImdbId] from the Cinemeta cache when it isn't known yet. */
    private fun cacheShowImdbId(request: PlaybackRequest) {
        // An id already known, such as from lookUpCinemeta, is kept.
        if (showImdbId != null) return
        val name = request.showName ?: return
        // The season/episode presence picks the series or movie cache key.
        val type = if (request.seasonEpisode != null) ContentType.SERIES else ContentType.MOVIE
        viewModelScope.launch(Dispatchers.IO) {
            val app: Application = getApplication()
            // Reads only the local cache; no network request is made here.
            val hit = CinemetaCache(app.cacheDir).get(type, name) ?: run {
                Log.i(NEXT_TAG, "hand-back: nothing cached for \"$name\"; Stremio's last screen it is")
                return@launch
            }
            showImdbId = hit.imdbId
            Log.i(NEXT_TAG, "hand-back: \"$name\" is ${hit.imdbId} (cinemeta cache)")
        }
    }

    /** Looks for the next episode among the torrent's files; without one the card arms as Finished. */
    fun onTorrentFiles(files: List<TorrentFile>) {
        val request = _ui.value.request ?: return
        val current = request.seasonEpisode
        // Only episodic requests search the torrent's files for a next episode.
        val next = current?.let { NextEpisodeFinder.fromFiles(files, request.showName, it) }
        val url = StreamUrl.parse(request.uri)
        // Needs both a next episode and a parsable stream URL; otherwise the card arms as
        // Finished.
        if (next != null && url != null) {
            viewModelScope.launch(Dispatchers.IO) {
                // Built off the main thread, then dropped if the item changed meanwhile.
                val nextRequest = next.toRequest(url, request)
                if (_ui.value.request != request) return@launch
                _ui.update { it.copy(nextRequest = nextRequest) }
            }
            return
        }
        Log.i(NEXT_TAG, "no next episode in this torrent (${files.size} files, current=$current)")
        armEndCard(EndCardVariant.Finished)
    }

    fun armEndCard(variant: EndCardVariant) {
        card(EndCardEvent.Armed(variant))
    }

    /**
     * Passes true as the ended flag and the variant only of a Ready card; any other card state
     * gives null.
     */
    fun onPlaybackEnded() {
        val state = _ui.value
        val settings = household.settings.value
        val decision = EndCardPolicy.decide(
            state.positionMs,
            state.durationMs,
            true,
            (state.endCard as? EndCardState.Ready)?.variant,
            settings.autoPlayNext,
            settings.onFinish,
        )
        Log.i(CARD_TAG, "playback ended: $decision (autoPlayNext=${settings.autoPlayNext}, onFinish=${settings.onFinish})")
        when (decision) {
            EndCardPolicy.Decision.None -> Unit
            is EndCardPolicy.Decision.Show ->
                card(EndCardEvent.Ended(decision.countdownMs, state.suggestions.size))
        }
    }

    fun onCardEvent(event: EndCardEvent) {
        val focus = (_ui.value.endCard as? EndCardState.Showing)?.suggestionFocus
        // Select with a suggestion focused opens that suggestion directly instead of going through
        // the reducer; an out-of-range focus does nothing.
        if (event == EndCardEvent.Select && focus != null) {
            _ui.value.suggestions.getOrNull(focus)?.let { onSuggestionSelected(it) }
            return
        }
        card(event)
    }

    fun onCardTap(index: Int) {
        // Taps are ignored unless the card is Showing.
        val showing = _ui.value.endCard as? EndCardState.Showing ?: return
        // Clearing the countdown and suggestion focus and moving focus to the tapped index makes
        // the reducer's Select act on the tapped button.
        applyCard(
            EndCardReducer.reduce(
                showing.copy(countdownMs = null, focus = index, suggestionFocus = null),
                EndCardEvent.Select,
            ),
        )
    }

    fun onSuggestionSelected(entry: CinemetaCatalogEntry) {
        countdownJob?.cancel()
        Log.i(CARD_TAG, "suggestion selected: ${entry.name} (${entry.type}/${entry.id})")
        // The card moves to Leaving before the effect is emitted, so the UI stops offering choices
        // first.
        _ui.update { it.copy(endCard = EndCardState.Leaving(LeaveTarget.OPEN_IN_STREMIO)) }
        emit(PlayerEffect.OpenInStremio(StremioDeepLink.detail(entry.type, entry.id)))
    }

    fun playNext() {
        // Without a next request this is a no-op, including when SWITCH_TO_NEXT triggers it.
        val next = _ui.value.nextRequest ?: return
        countdownJob?.cancel()
        _ui.update { it.copy(endCard = EndCardState.Switching) }
        emit(PlayerEffect.SwitchTo(next))
    }

    /** Resets per-item state before the player switches to [request]. */
    fun prepareForSwitch(request: PlaybackRequest) {
        // Runs first because it reads the incoming request; showImdbId is not cleared, so an id
        // known for the show carries over to its next episode.
        cacheShowImdbId(request)
        started = false
        softwareDecoderRetried = false
        lastFound = null
        lastHasUsableTextTrack = false
        lastDurationMs = -1L
        countdownJob?.cancel()
        cinemetaJob?.cancel()
        cinemetaJob = null
        // A cancelled resolve is kept from writing its mode by its own ensureActive checks.
        resolveJob?.cancel()
        prefetcher = null
        _ui.update {
            it.copy(
                mode = FilterMode.Pending(),
                stopScreenIndex = 0,
                request = request,
                error = null,
                controlsVisible = false,
                menu = null,
                positionMs = 0L,
                durationMs = -1L,
                isPlaying = false,
                resumedFromMs = null,
                endCard = EndCardState.Hidden,
                nextRequest = null,
                nextInStremio = null,
                suggestions = emptyList(),
            )
        }
    }

    /**
     * Every reducer step starts from the card state currently in the UI.
     */
    private fun card(event: EndCardEvent) {
        applyCard(EndCardReducer.reduce(_ui.value.endCard, event))
    }

    /**
     * Order matters: the new state is written first, then effects run (playNext can replace it
     * with Switching), then the countdown restarts from the reducer's state.
     */
    private fun applyCard(result: EndCardResult) {
        _ui.update { it.copy(endCard = result.state) }
        for (effect in result.effects) runEffect(effect)
        restartCountdown(result.state)
    }

    private fun runEffect(effect: EndCardEffect) {
        when (effect) {
            // Goes through playNext, which does nothing without a next request.
            EndCardEffect.SWITCH_TO_NEXT -> playNext()
            EndCardEffect.FINISH_WITH_RESULT ->
                emit(PlayerEffect.FinishWithResult(HandBack.Exit.EXPLICIT))
            EndCardEffect.FINISH_WITH_RESULT_AUTOMATICALLY ->
                emit(PlayerEffect.FinishWithResult(HandBack.Exit.AUTOMATIC))
            // Falls back to an explicit finish when there is no next-in-Stremio deep link.
            EndCardEffect.OPEN_NEXT_IN_STREMIO -> {
                val link = _ui.value.nextInStremio?.deepLink
                emit(
                    if (link != null) PlayerEffect.OpenInStremio(link)
                    else PlayerEffect.FinishWithResult(HandBack.Exit.EXPLICIT),
                )
            }
            EndCardEffect.DISABLE_AUTO_PLAY -> {
                // Runs in a coroutine; the household flow then emits, but the collectors above
                // follow only profile and subtitle toggle, so only autoPlayNext reads see it.
                viewModelScope.launch {
                    household.update { it.copy(autoPlayNext = false) }
                }
            }
        }
    }

    /** Ticks a running countdown once per [COUNTDOWN_TICK_MS]; each tick re-enters here. */
    private fun restartCountdown(state: EndCardState) {
        countdownJob?.cancel()
        // Each tick re-enters through card and applyCard, so the chain keeps going only while the
        // reducer returns Showing with a positive countdown; with 3000 ms left, the next tick
        // fires after one second.
        val remaining = (state as? EndCardState.Showing)?.countdownMs ?: return
        if (remaining <= 0L) return
        countdownJob = viewModelScope.launch {
            delay(COUNTDOWN_TICK_MS)
            card(EndCardEvent.Tick(COUNTDOWN_TICK_MS))
        }
    }

    private fun emit(effect: PlayerEffect) {
        // When the buffer is full, falls back to a suspending emit so the effect waits for room
        // instead of being dropped.
        if (!_effects.tryEmit(effect)) {
            viewModelScope.launch { _effects.emit(effect) }
        }
    }

    private companion object {
        const val CARD_TAG = "FFEndCard"
        const val CONTROLS_HIDE_MS = 4000L
        const val COUNTDOWN_TICK_MS = 1000L
        const val NEXT_TAG = "FFNext"
        /**
         * Three stop-screen buttons, indexed 0 to 2.
         */
        const val STOP_SCREEN_LAST_INDEX = 2
        const val TAG = "FFPlayer"
    }
}
