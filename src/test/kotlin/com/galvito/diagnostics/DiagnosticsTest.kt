/*
 * Drives the compatibility-probe screen on a landscape television configuration. One test reaches
 * the probe from settings and checks the device facts and a fake media session that the probe
 * lists. The other presses mute, starts and stops the probe's foreground service, and opens the
 * listener settings. Values are read by label through value(), which expects each value to be the
 * text that comes right after its label.
 */
package com.galvito.diagnostics

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import androidx.compose.ui.input.key.Key
import com.galvito.app.ScreenTest
import com.galvito.app.UiDriver
import com.galvito.diagnostics.ui.ProbeActivity
import com.galvito.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Both tests run on a 960×540 dp landscape television screen at xhdpi.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DiagnosticsTest : ScreenTest() {
    /**
     * Fetched anew on each use, from whichever Application the current test has.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** The value shown beside [label]. */
    private fun value(label: String): String {
        // Texts are flattened across all nodes in order, so a label and its value must be adjacent
        // in that order.
        val texts = UiDriver.nodes().flatMap(UiDriver::texts)
        // A missing label gives index −1, so this returns the first text instead of failing. A
        // label in last place throws.
        return texts[texts.indexOf(label) + 1]
    }

    @Test fun reachedFromSettingsAndShowsTheDevice() {
        // Sets the leanback feature flag, which the probe later reports as "yes".
        tv()
        launch(SettingsActivity::class.java)
        UiDriver.click("Diagnostics (compatibility probe)")
        // The click only records the start request. The probe is launched separately below, once
        // its fake session exists.
        assertEquals(ProbeActivity::class.java.name, nextStarted()!!.component!!.className)
        // The session's controller gets a title, a 5,400,000 ms (90 min) duration and a paused
        // state at 61 s. It is then added to the session manager's shadow so that the probe finds
        // it.
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Space Trip").putLong(MediaMetadata.METADATA_KEY_DURATION, 5_400_000).build(),
        )
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 61_000, 1f).build())
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)
        launch(ProbeActivity::class.java)
        assertEquals("yes", value("Leanback feature"))
        // No notification listener is granted in this test, and the last mute round-trip has not
        // been measured yet.
        assertEquals("NOT enabled", value("Notification listener"))
        assertEquals("not tested yet", value("Last mute round-trip"))
        // D-pad Down scrolls the whole page, down to the media sessions.
        repeat(6) { UiDriver.key(Key.DirectionDown); UiDriver.advance(300) }
        assertFalse(UiDriver.has("GalviTo \\u2014 Diagnostics"))
        // Reads the count from the section header "Media sessions (N)". The one controller added
        // above should make it "1".
        assertEquals("1", UiDriver.nodes().flatMap(UiDriver::texts).first { it.startsWith("Media sessions (") }.removePrefix("Media sessions (").removeSuffix(")"))
        assertEquals("Space Trip", value("Title"))
        assertEquals("PAUSED", value("Playback state"))
        // The raw position is shown both ways: 61,000 ms is 0 h 1 min 1 s, which is 0:01:01.000.
        assertEquals("61000 ms   0:01:01.000", value("Position (raw)"))
    }

    @Test fun muteServiceAndListenerSettings() {
        launch(ProbeActivity::class.java)
        UiDriver.click("Mute")
        // The click mutes the music stream, the screen reports it, and the measured round-trip is
        // shown in milliseconds.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals("yes", value("Music stream muted"))
        assertTrue(value("Last mute round-trip").endsWith(" ms"))
        UiDriver.click("Unmute")
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        UiDriver.click("Start service")
        // Robolectric only records the start request. The service is therefore built and started
        // by hand so that the screen sees it running, and the 600 ms of frames let the button
        // change to "Stop service".
        val start = shadowOf(app).nextStartedService
        assertEquals(ProbeForegroundService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(ProbeForegroundService::class.java, start).create().startCommand(0, 1)
        UiDriver.advance(600)
        assertTrue(UiDriver.has("Stop service"))
        UiDriver.click("Stop service")
        // The stop is likewise only recorded. The service is destroyed by hand before the button
        // returns to "Start service".
        assertEquals(ProbeForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        UiDriver.advance(600)
        assertTrue(UiDriver.has("Start service"))
        UiDriver.click("Listener settings")
        // The settings button opens the notification-listener settings screen by its action.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted()!!.action)
    }
}
