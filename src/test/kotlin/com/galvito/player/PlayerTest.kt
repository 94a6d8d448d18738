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
import com.galvito.core.filter.Profile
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
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest : ScreenTest() {
    private val folder = Fixture.write(Files.createTempDirectory("standin").toFile())
    private val server = StandInServer(folder).start()

    @Before fun pointAtTheStandIns() {
        settingsPrefs.edit().putString("subtitles_addon_base_url", server.baseUrl).putString("cinemeta_base_url", server.baseUrl).commit()
        System.setProperty("stub.media3.durationMs", "15000")
    }

    @After fun stop() {
        server.stop()
        System.clearProperty("stub.media3.durationMs")
        System.clearProperty("stub.media3.errorCode")
    }

    private fun stream(hash: String = Fixture.MOVIE, index: Int = 0, title: String = "Space Trip (2019)") =
        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("${server.baseUrl}/$hash/$index"), "video/*").putExtra("title", title)

    private fun paid(profile: Profile? = null) {
        profile?.let { settingsPrefs.edit().putString("profile", it.name).commit() }
        grantEntitlements(signUp(), "familyfilter_premium")
    }

    private fun open(intent: Intent = stream()): PlayerActivity = launch(PlayerActivity::class.java, intent)
    private val PlayerActivity.ui get() = viewModel.ui.value

    /** Opens [intent] as a paying household and waits until its filter mode is settled. */
    private fun playing(intent: Intent = stream(), profile: Profile? = null): PlayerActivity {
        paid(profile)
        return open(intent).also { player -> eventually { player.ui.mode !is FilterMode.Pending } }
    }

    private fun PlayerActivity.at(positionMs: Long) {
        UiDriver.advance(positionMs - player!!.currentPosition)
    }

    @Test fun unsupportedSchemeIsRefused() {
        val player = open(Intent(Intent.ACTION_VIEW, Uri.parse("ftp://example/video.mkv")))
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
    }

    @Test fun gateAsksToSignInThenToSubscribe() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, stream().setClass(app, PlayerActivity::class.java)).setup()
        val player = controller.get()
        eventually { UiDriver.has("Sign in to the household account to watch with filtering.") }
        UiDriver.click("Sign in")
        assertEquals("signin", nextStarted()!!.getStringExtra(AccountActivity.EXTRA_SCREEN))
        // Signed in on the account screen, the viewer comes back: the gate checks again.
        signUp()
        controller.pause().stop().start().resume()
        eventually { UiDriver.has("Check again") }
        assertTrue(UiDriver.has("Subscribe, or restore a purchase you already made. Then tap Check again."))
        UiDriver.click("Subscribe")
        assertEquals("paywall", nextStarted()!!.getStringExtra(AccountActivity.EXTRA_SCREEN))
        grantEntitlements(AccountGraph.accounts.state.value.let { (it as com.galvito.account.AccountState.SignedIn).uid }, "familyfilter_premium")
        UiDriver.click("Check again")
        eventually { player.playerReady }
        UiDriver.key(Key.Back)
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
    }
}
