package com.galvito.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import com.galvito.account.AccountGraph
import com.galvito.account.ui.phone.AccountActivity
import com.galvito.app.Fixture
import com.galvito.app.ScreenTest
import com.galvito.app.UiDriver
import com.galvito.app.grantEntitlements
import com.galvito.app.waitUntil
import com.galvito.core.filter.Profile
import com.galvito.household.OnFinish
import com.galvito.subtitles.ResolveStep
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest : ScreenTest() {
    private val folder = Fixture.write(Files.createTempDirectory("standin").toFile())
    private val server = StandInServer(folder).start()

    @Before fun pointAtTheStandIns() {
        settingsPrefs.edit().putString("subtitles_addon_base_url", server.baseUrl).putString("cinemeta_base_url", server.baseUrl).commit()
        // 15,000 ms becomes the stubbed video length, which is why the tests treat 15,000 as the
        // end.
        System.setProperty("stub.media3.durationMs", "15000")
    }

    @After fun stop() {
        // Stops the server and clears both stub properties so that the next test does not inherit
        // them. The error code is set only in decoderFailureRetriesOnceThenExplains.
        server.stop()
        System.clearProperty("stub.media3.durationMs")
        System.clearProperty("stub.media3.errorCode")
    }

    /**
     * The URL path picks the fixture torrent by hash and a file within it by index.
     */
    private fun stream(hash: String = Fixture.MOVIE, index: Int = 0, title: String = "Space Trip (2019)") =
        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("${server.baseUrl}/$hash/$index"), "video/*").putExtra("title", title)

    /**
     * The profile is saved before signing up, and the entitlement is granted to the new account's
     * uid.
     */
    private fun paid(profile: Profile? = null) {
        profile?.let { settingsPrefs.edit().putString("profile", it.name).commit() }
        grantEntitlements(signUp(), "familyfilter_premium")
    }

    private fun open(intent: Intent = stream()): PlayerActivity = launch(PlayerActivity::class.java, intent)
    private val PlayerActivity.ui get() = viewModel.ui.value

    /** Opens [intent] as a paying household and waits until its filter mode is settled. */
    private fun playing(intent: Intent = stream(), profile: Profile? = null): PlayerActivity {
        paid(profile)
        // Pending lasts while subtitles are being resolved.
        return open(intent).also { player -> eventually { player.ui.mode !is FilterMode.Pending } }
    }

    private fun PlayerActivity.at(positionMs: Long) {
        // Moves playback forward only, by running the UI clock for the gap. For example, from
        // position 0, at(700) advances 700 ms. A target behind the current position fails the
        // check.
        check(positionMs >= player!!.currentPosition) { "already at ${player!!.currentPosition}" }
        UiDriver.advance(positionMs - player!!.currentPosition)
    }

    @Test fun unsupportedSchemeIsRefused() {
        // An ftp URI is refused at once: the activity finishes with RESULT_CANCELED.
        val player = open(Intent(Intent.ACTION_VIEW, Uri.parse("ftp://example/video.mkv")))
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
    }

    @Test fun gateAsksToSignInThenToSubscribe() {
        // Built by hand rather than with launch() so the controller stays available for the
        // lifecycle round below. With nobody signed in, the gate asks for a sign-in.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, stream().setClass(app, PlayerActivity::class.java)).setup()
        val player = controller.get()
        eventually { UiDriver.has("Sign in to the household account to watch with filtering.") }
        UiDriver.click("Sign in")
        // The Sign in button opens the account screen at its "signin" page.
        assertEquals("signin", nextStarted()!!.getStringExtra(AccountActivity.EXTRA_SCREEN))
        // Signed in on the account screen, the viewer comes back: the gate checks again.
        signUp()
        // Passing the activity through stop and start again makes the gate check once more. The
        // user is now signed in but has no entitlement, so the subscribe prompt appears.
        controller.pause().stop().start().resume()
        eventually { UiDriver.has("Check again") }
        assertTrue(UiDriver.has("Subscribe, or restore a purchase you already made. Then tap Check again."))
        UiDriver.click("Subscribe")
        assertEquals("paywall", nextStarted()!!.getStringExtra(AccountActivity.EXTRA_SCREEN))
        // After the entitlement is granted, "Check again" clears the gate with no further
        // lifecycle change.
        grantEntitlements(AccountGraph.accounts.state.value.let { (it as com.galvito.account.AccountState.SignedIn).uid }, "familyfilter_premium")
        UiDriver.click("Check again")
        eventually { player.playerReady }
        // Back from a playing session finishes with RESULT_CANCELED.
        UiDriver.key(Key.Back)
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
    }

    @Test fun mutesExactlyInTheTimelineWindows() {
        val player = playing()
        // The Timeline mode records the subtitle language it used, here "eng".
        val mode = player.ui.mode as FilterMode.Timeline
        assertEquals("eng", mode.lang)
        assertTrue(player.player!!.isPlaying)
        // Because at() cannot go back, the positions must rise. With windows of 800–2,200 and
        // 4,800–6,200, the points 700 and 2,400 fall outside, 900 and 2,100 fall inside, 5,000 is
        // inside, and 6,400 and 9,500 are past.
        fun mutedAt(positionMs: Long): Boolean {
            player.at(positionMs)
            // The UI's muted flag and the player's volume must agree at every checked point.
            assertEquals(player.ui.muted, player.player!!.volume == 0f)
            return player.ui.muted
        }
        // Family mutes the strong (1-2 s) and mild (5-6 s) lines, 200 ms early and late; not the crude one.
        assertEquals(listOf(false, true, true, false, true, false, false),
            listOf(700L, 900L, 2_100L, 2_400L, 5_000L, 6_400L, 9_500L).map(::mutedAt))
    }

    @Test fun profileOffPlaysWithoutMuting() {
        // With OFF, the mode is Off and 1,500 ms plays unmuted, although it lies inside a window
        // that Family would mute.
        val player = playing(profile = Profile.OFF)
        assertEquals(FilterMode.Off, player.ui.mode)
        player.at(1_500)
        assertTrue(player.player!!.isPlaying && !player.ui.muted)
    }

    @Test fun stopScreenWhenNoSubtitles() {
        // The fixture has no subtitles for this title, so a stop screen gives the reason and holds
        // playback.
        val player = playing(stream(title = "Moon Walkers"))
        assertTrue(UiDriver.has("Not filtering: no subtitles found") && UiDriver.has("add-on has no subtitles for tt0000003"))
        assertFalse(player.player!!.playWhenReady)
        // Retry resolves again and comes back Unfiltered. Down moves the selection to the second
        // choice, and Center confirms it: playback starts and a "Not filtering" notice stays on
        // screen.
        UiDriver.click("Retry")
        eventually { player.ui.mode is FilterMode.Unfiltered }
        UiDriver.key(Key.DirectionDown)
        assertEquals(1, player.ui.stopScreenIndex)
        UiDriver.key(Key.DirectionCenter)
        assertTrue(player.ui.mode is FilterMode.UnfilteredAcknowledged && player.player!!.playWhenReady)
        assertTrue(UiDriver.has("Not filtering"))
    }

    @Test fun profileChangeWhilePlaying() {
        val player = playing()
        // Changing the household profile while playing rebuilds the timeline. Under STRICT the
        // 9,500 ms line, left unmuted by Family, becomes muted.
        runBlocking { AccountGraph.householdSettings.update { it.copy(profile = Profile.STRICT) } }
        eventually { (player.ui.mode as? FilterMode.Timeline)?.scheduler?.evaluate(9_500)?.muted == true }
        runBlocking { AccountGraph.householdSettings.update { it.copy(profile = Profile.OFF) } }
        // Switching the profile to OFF drops the mode to Off without reopening the player.
        eventually { player.ui.mode == FilterMode.Off }
    }

    @Test fun controlsSeekAndTrackMenu() {
        val player = playing()
        // A tap shows the controls, and playback is found paused 700 ms later.
        UiDriver.tap(100f, 100f)
        UiDriver.advance(700)
        assertTrue(player.ui.controlsVisible && !player.player!!.playWhenReady)
        UiDriver.click("Play")
        assertTrue(player.player!!.playWhenReady)
        // Skipping back 10 s from under a second of playback cannot go below 0, so the position
        // stays under 1,000 ms.
        UiDriver.click("\u2212 10 s")
        assertTrue(player.player!!.currentPosition < 1_000L)
        // After 4,100 ms without input the controls hide.
        UiDriver.advance(4_100)
        assertFalse(player.ui.controlsVisible)
        // Up opens the track menu. Down then Center moves to the picture item and toggles it from
        // Fit to Fill.
        UiDriver.key(Key.DirectionUp)
        assertTrue(UiDriver.has("Subtitles: Off") && UiDriver.has("Picture: Fit"))
        UiDriver.key(Key.DirectionDown)
        UiDriver.key(Key.DirectionCenter)
        assertTrue(UiDriver.has("Picture: Fill") && player.ui.videoFill)
        // Turning subtitles on sideloads them into the player. Back closes the menu.
        UiDriver.click("Subtitles: Off")
        eventually { player.ui.showSubtitles && player.subtitlesSideloaded }
        UiDriver.key(Key.Back)
        assertNull(player.ui.menu)
        // At 5,500 ms the mild cue, 5–6 s, is on screen.
        player.at(5_500)
        assertTrue(UiDriver.has("Damn it."))
        // Seeking is clamped to the video: a jump past the end ends it.
        UiDriver.key(Key.DirectionRight)
        // The jump stops at the 15,000 ms length. The Finished card then shows, but the activity
        // stays open.
        assertEquals(15_000L, player.player!!.currentPosition)
        eventually { UiDriver.has("Finished") }
        assertFalse(player.isFinishing)
    }

    @Test fun tvGateLinksWithACodeAndLeavesAHousehold() {
        // On a television, a signed-in account with no entitlement sees the "not active" gate.
        tv()
        signUp()
        val player = open()
        eventually { UiDriver.has("GalviTo is not active") }
        // Linking a different account signs the current one out and shows a refreshing activation
        // code, and the player never becomes ready.
        UiDriver.click("Link a different account")
        eventually { UiDriver.has("New code in ", substring = true) }
        assertTrue(UiDriver.has("Activate GalviTo"))
        assertEquals(com.galvito.account.AccountState.SignedOut, AccountGraph.accounts.state.value)
        assertFalse(player.playerReady)
    }

    @Test fun nextEpisodeFromTheTorrentPlaysInPlace() {
        // The torrent's files in path order: Sample.mkv, then episodes 1 and 2.
        val player = playing(stream(Fixture.SERIES, 1, "Show.Name.S01E01.720p"))
        // The next request is file 2 of the same torrent, the file after index 1 in path order.
        eventually { player.ui.nextRequest != null }
        assertEquals("Show.Name.S01E02.720p", player.ui.nextRequest!!.title)
        assertTrue(player.ui.nextRequest!!.uri.endsWith("/${Fixture.SERIES}/2"))
        // Near the end the next episode's subtitles are fetched, and the card is armed with it.
        player.at(12_500)
        eventually { player.ui.endCard == EndCardState.Ready(EndCardVariant.NextEpisode) }
        player.at(15_000)
        // At the end the card names the next episode and counts down from 10 s.
        assertTrue(UiDriver.has("Up next: Show.Name.S01E02.720p") && UiDriver.has("Playing in 10 s"))
        // The next episode replaces the request in the same activity, resolves its own timeline,
        // and starts near 0.
        UiDriver.click("Play next episode")
        assertEquals("Show.Name.S01E02.720p", player.request!!.title)
        eventually { player.ui.mode is FilterMode.Timeline }
        assertTrue(player.player!!.currentPosition < 1_000L)
    }

    @Test fun switchingDropsTheLastItemsResolve() {
        // The first episode's stream answers nothing until closed, so its resolve hangs.
        val silent = java.net.ServerSocket(0)
        paid()
        val player = open(stream(Fixture.SERIES, 0, "Show.Name.S01E01.720p")
            .setDataAndType(Uri.parse("http://127.0.0.1:${silent.localPort}/${Fixture.SERIES}/0"), "video/*"))
        // The first item's resolve is held at the FINGERPRINT step, which reads the silent stream.
        eventually { (player.ui.mode as? FilterMode.Pending)?.step == ResolveStep.FINGERPRINT }
        // The new request comes from the same parser a launch intent goes through, for a title
        // with no subtitles.
        player.switchTo((PlaybackIntentParser.parse(stream(title = "Moon Walkers").dataString,
            mapOf("title" to "Moon Walkers")) as ParseResult.Ok).request)
        eventually { player.ui.mode is FilterMode.Unfiltered }
        // Released, the first resolve finds its subtitles, but they are not the new item's.
        silent.close()
        // Waits until the first resolve logs either outcome, then sleeps 200 ms so that any late
        // state update would have landed. The mode must still be the new item's Unfiltered reason.
        waitUntil { ShadowLog.getLogsForTag("FFPlayer").any { "timeline built" in it.msg || "resolver failed" in it.msg } }
        Thread.sleep(200)
        assertEquals(FilterMode.Unfiltered("add-on has no subtitles for tt0000003"), player.ui.mode)
    }

    @Test fun finishingHandsBackTheResult() {
        paid()
        // "return_result" asks the player to hand back a result intent when it finishes.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, stream().putExtra("return_result", true).setClass(app, PlayerActivity::class.java)).setup()
        val player = controller.get()
        eventually { player.ui.mode is FilterMode.Timeline }
        // Leaving with Back at 3,000 ms reports end_by "user", the position 3,000 and
        // RESULT_CANCELED.
        player.at(3_000)
        UiDriver.key(Key.Back)
        assertTrue(player.isFinishing)
        controller.pause().stop().destroy()
        val result = shadowOf(player).resultIntent
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
        assertEquals("user", result.getStringExtra("end_by"))
        assertEquals(3_000, result.getIntExtra("position", -1))
        // Played to the end, the finished card counts down and hands back a completion.
        val done = open(stream().putExtra("return_result", true))
        eventually { done.ui.mode is FilterMode.Timeline }
        done.at(15_000)
        UiDriver.advance(10_500)
        assertTrue(done.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertEquals("playback_completed", shadowOf(done).resultIntent.getStringExtra("end_by"))
        assertEquals(1, com.galvito.settings.SettingsStore(app).completedSessions)
        // A suggestion picked on the finished card leaves for Stremio with an explicit leave's result.
        runBlocking { AccountGraph.householdSettings.update { it.copy(onFinish = OnFinish.SUGGESTIONS) } }
        val picked = open(stream().putExtra("return_result", true))
        eventually { picked.ui.mode is FilterMode.Timeline }
        picked.at(15_000)
        eventually { UiDriver.has("Moon Walkers") }
        UiDriver.click("Moon Walkers")
        assertEquals("stremio:///detail/movie/tt0000003", nextStarted()!!.dataString)
        assertEquals("user", shadowOf(picked).resultIntent.getStringExtra("end_by"))
        assertEquals(15_000, shadowOf(picked).resultIntent.getIntExtra("position", -1))
    }

    @Test fun resumePositionIsSavedAndOffered() {
        // The duration property is cleared so the 15,000 ms length does not apply before the
        // player is moved to 20,000 ms.
        System.clearProperty("stub.media3.durationMs")
        val player = playing()
        player.at(20_000)
        UiDriver.key(Key.Back)
        assertTrue(player.isFinishing)
        val again = open()
        // Reopening the same stream restores the saved 20,000 ms and shows it as 0:20.
        eventually { again.ui.resumedFromMs == 20_000L }
        assertTrue(UiDriver.has("Resumed from 0:20"))
        assertTrue(again.player!!.currentPosition >= 20_000L)
    }

    @Test fun decoderFailureRetriesOnceThenExplains() {
        // The error-code property makes the stubbed player fail. The view model retries once with
        // a software decoder and then shows the format advice instead of the subtitle-check text.
        System.setProperty("stub.media3.errorCode", "4003")
        paid()
        val player = open()
        eventually { player.ui.error != null }
        assertTrue(player.viewModel.hasRetriedSoftwareDecoder())
        assertEquals("This video's format isn't supported on this device. In Stremio, choose a stream marked x264 or H.264.", player.ui.error)
        assertTrue(UiDriver.has(player.ui.error!!) && !UiDriver.has("Checking subtitles…"))
        // A format beyond the decoder's capabilities gets the same advice.
        assertEquals(player.ui.error, PlaybackErrorText.describe(4004))
    }
}
