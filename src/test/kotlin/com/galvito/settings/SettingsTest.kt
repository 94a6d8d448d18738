/*
 * Drives the settings screen under Robolectric through UiDriver. It checks that the first-run
 * welcome shows once, and that profile and household edits are saved locally before sign-up and to
 * the household's Firestore document after it. It also checks that a setup card appears when
 * another app handles the Stremio handoff intent, and it covers the TV layout. Each test starts
 * the screen with launch and uses eventually to wait for asynchronous saves and state changes.
 * Tests other than the first preset welcome_seen so the welcome is skipped.
 */
package com.galvito.settings

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.galvito.account.AccountGraph
import com.galvito.account.ui.phone.AccountActivity
import com.galvito.app.ScreenTest
import com.galvito.app.UiDriver
import com.galvito.core.filter.Profile
import com.galvito.household.OnFinish
import com.galvito.setup.StremioHandoff
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {
    private val notDefault = "FamilyFilter isn't set as Stremio's player yet"
    /**
     * Shown while a household save fails; the edits test expects it to go away after the next
     * successful save.
     */
    private val saveFailed = "Could not save \u2014 check your connection"

    @Test fun welcomeOnceThenTheChooser() {
        launch(SettingsActivity::class.java)
        assertTrue(UiDriver.has("Mutes the swearing automatically."))
        UiDriver.click("Sign in with email")
        val started = nextStarted()!!
        assertEquals(AccountActivity::class.java.name, started.component!!.className)
        assertEquals("signin", started.getStringExtra("screen"))
        // Relaunching shows the chooser and no welcome text, so the first visit must have been
        // recorded.
        launch(SettingsActivity::class.java)
        assertFalse(UiDriver.has("Mutes the swearing automatically."))
        assertTrue(UiDriver.has("Profile") && UiDriver.has("GalviTo 0.2.12"))
    }

    @Test fun editsAreSavedThroughTheHousehold() {
        settingsPrefs.edit().putBoolean("welcome_seen", true).commit()
        launch(SettingsActivity::class.java)
        UiDriver.click(SettingsStore.label(Profile.STRICT))
        // Before sign-in, a profile choice lands in the local SettingsStore.
        eventually { SettingsStore(app).profile == Profile.STRICT }
        val uid = signUp()
        // Edits go to the household only once sign-up makes its settings remotely managed.
        eventually { AccountGraph.householdSettings.isManagedRemotely.value }
        UiDriver.click("Show subtitles on screen: Off")
        eventually { UiDriver.has("Show subtitles on screen: On") }
        // The household's settings are the single document households/<uid>/settings/current.
        val doc = FirebaseFirestore.getInstance().collection("households").document(uid).collection("settings").document("current")
        eventually { runBlocking { doc.get().await().getBoolean("showSubtitles") } == true }
        // The profile chosen before sign-up was carried into the household document, stored in
        // lower case.
        assertEquals("strict", runBlocking { doc.get().await().getString("profile") })
        // Setting this property makes the next save fail, as the error text shows; finally clears
        // it so the following steps run online again.
        System.setProperty("stub.firestore.offline", "true")
        try {
            UiDriver.click("Do nothing")
            eventually { UiDriver.has(saveFailed) }
            // The failed save leaves the earlier RETURN_TO_STREMIO in the household state, not the
            // option that was tapped.
            assertEquals(OnFinish.RETURN_TO_STREMIO, AccountGraph.householdSettings.settings.value.onFinish)
        } finally {
            System.clearProperty("stub.firestore.offline")
        }
        UiDriver.click("Suggest something else")
        // A save that succeeds clears the error message.
        eventually { !UiDriver.has(saveFailed) }
        assertEquals(OnFinish.SUGGESTIONS, AccountGraph.householdSettings.settings.value.onFinish)
    }

    @Test fun setupCardWhenAnotherPlayerIsTheDefault() {
        settingsPrefs.edit().putBoolean("welcome_seen", true).commit()
        launch(SettingsActivity::class.java)
        assertFalse(UiDriver.has(notDefault))
        // Registering another package as a resolver for the handoff intent makes that app the
        // handler, which brings up the setup card and its steps.
        val vlc = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.videolan.vlc"; name = "VideoPlayer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(StremioHandoff.intent(), vlc)
        launch(SettingsActivity::class.java)
        assertTrue(UiDriver.has(notDefault) && UiDriver.has("4. Pick FamilyFilter, then Always"))
    }

    @Test fun tvShowsTheHouseholdValues() {
        tv()
        launch(SettingsActivity::class.java)
        // On TV the selected profile is the line marked with a bullet; here that is FAMILY.
        assertTrue(UiDriver.has("\u25CF  " + SettingsStore.label(Profile.FAMILY)))
        assertTrue(UiDriver.has("Activate this TV"))
        UiDriver.click("Activate this TV")
        // The TV activation button opens the TV account activity by class name.
        assertEquals("com.galvito.account.ui.tv.ActivationActivity", nextStarted()!!.component!!.className)
    }
}
