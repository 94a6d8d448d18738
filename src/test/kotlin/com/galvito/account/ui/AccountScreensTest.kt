/*
 * Robolectric UI tests built on ScreenTest. They launch the account, settings and TV activation
 * activities, drive them through UiDriver by visible text and keys, and use eventually to wait for
 * the outcome of account calls. The screens and the tests share AccountGraph, so a test can set
 * state with direct repository calls, such as signing out or filling the household with devices,
 * and then check the text the screen shows. otherDevice registers a TV for the signed-in user
 * through the registerDevice callable.
 */
package com.galvito.account.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import com.galvito.account.AccountGraph
import com.galvito.account.AccountState
import com.galvito.account.DeviceRepository
import com.galvito.account.Entitlement
import com.galvito.account.ui.phone.AccountActivity
import com.galvito.account.ui.phone.FakeAccountRepository
import com.galvito.account.ui.phone.FakeDeviceRepository
import com.galvito.account.ui.phone.GoogleSignInFlow
import com.galvito.account.ui.phone.GoogleSignInOutcome
import com.galvito.account.ui.tv.ActivationActivity
import com.galvito.app.ScreenTest
import com.galvito.app.UiDriver
import com.galvito.settings.SettingsActivity
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : ScreenTest() {
    /**
     * AccountActivity picks its screen from the screen extra, e.g. signin or devices.
     */
    private fun account(screen: String) = launch(AccountActivity::class.java, Intent().putExtra("screen", screen))
    private fun otherDevice(id: String) = runBlocking {
        FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("registerDevice")
            .call(mapOf("deviceId" to id, "model" to "Box", "kind" to "tv", "name" to id)).await()
    }

    @Test fun accountCardInSettings() {
        settingsPrefs.edit().putBoolean("welcome_seen", true).commit()
        launch(SettingsActivity::class.java)
        assertTrue(UiDriver.has("Create account") && UiDriver.has("Continue with Google"))
        UiDriver.click("Setup Guide")
        UiDriver.click("Create account")
        // The Create account click starts AccountActivity; nextStarted returns that intent so it
        // can be launched and its screen extra checked.
        val signIn = launch(AccountActivity::class.java, nextStarted()!!)
        assertEquals("signin", signIn.intent.getStringExtra("screen"))
        // Back leaves the sign-in screen; the guide open in Settings below it stays open.
        UiDriver.key(Key.Back)
        assertTrue(signIn.isFinishing && UiDriver.has("Set FamilyFilter as Stremio's player"))
        signUp("mum@example.com")
        eventually { UiDriver.has("mum@example.com") }
        assertTrue(UiDriver.has("Link a TV") && UiDriver.has("Your devices"))
        UiDriver.click("Sign out")
        eventually { UiDriver.has("Create account") }
        assertEquals(AccountState.SignedOut, AccountGraph.accounts.state.value)
    }

    @Test fun emailSignUpLeadsToThePaywall() {
        val flow = Robolectric.buildActivity(AccountActivity::class.java,
            Intent().putExtra("screen", "signin").setClass(app, AccountActivity::class.java)).setup()
        // index 1 picks the second node showing Sign in.
        UiDriver.click("Sign in", index = 1)
        assertTrue(UiDriver.has("Enter your email and password"))
        // Asking for a reset with the email field empty is refused with a prompt.
        UiDriver.click("Forgot password?")
        assertTrue(UiDriver.has("Enter your email first"))
        UiDriver.click("New here? Create an account")
        UiDriver.type("Email", "mum@example.com")
        // A three-character password breaks the six-character rule, and its explained message must
        // appear before the valid retry.
        UiDriver.type("Password", "abc")
        UiDriver.click("Create account")
        eventually { UiDriver.has("Pick a password of at least 6 characters.") }
        UiDriver.type("Password", "secret1")
        UiDriver.click("Create account")
        eventually { UiDriver.has("GalviTo annual") }
        // Recreated, as on a rotation, the flow stays on the paywall.
        flow.recreate()
        eventually { UiDriver.has("GalviTo annual") }
        // The entitlement must settle to Inactive before the price texts are checked.
        eventually { AccountGraph.entitlements.entitlement.value is Entitlement.Inactive }
        assertTrue(UiDriver.has("R250.00/year") && UiDriver.has("14-day free trial, then R250.00 a year. Cancel any time in Google Play."))
        UiDriver.click("Start free trial")
        // Starting the trial here ends in the could-not-reach error, while Restore purchases still
        // reports success and leaves the trial button in place.
        eventually { UiDriver.has("Could not reach Google Play. Check your connection and try again.") }
        UiDriver.click("Restore purchases")
        eventually { UiDriver.has("Purchases restored") }
        assertTrue(UiDriver.has("Start free trial"))
        // Signed out again, a wrong password and the device limit are explained.
        runBlocking { AccountGraph.accounts.signOut() }
        account("signin")
        UiDriver.type("Email", "mum@example.com")
        UiDriver.type("Password", "wrong!!")
        UiDriver.click("Sign in", index = 1)
        eventually { UiDriver.has("That password is wrong. Try again or reset it.") }
        // Three other devices fill the household while this phone is out of it.
        runBlocking { AccountGraph.accounts.signIn("mum@example.com", "secret1") }
        listOf("tv-1", "tv-2").forEach(::otherDevice)
        runBlocking { AccountGraph.devices.removeDevice(AccountGraph.devices.deviceId) }
        otherDevice("tv-3")
        runBlocking { AccountGraph.accounts.signOut() }
        // The Email field still holds the address typed on this screen earlier; only the password
        // is retyped.
        UiDriver.type("Password", "secret1")
        UiDriver.click("Sign in", index = 1)
        eventually { UiDriver.has("Manage devices") }
        assertTrue(UiDriver.has("This household is already using all of its devices."))
    }

    @Test fun continueWithGoogle() {
        val settings = launch(SettingsActivity::class.java)
        UiDriver.click("Continue with Google")
        // With no Google account in AccountManager the flow points to email; adding one explicitly
        // lets the next attempt succeed.
        eventually { UiDriver.has("No Google account is available on this phone. Use email instead.") }
        AccountManager.get(app).addAccountExplicitly(Account("dad@gmail.com", "com.google"), null, null)
        UiDriver.click("Continue with Google")
        eventually { UiDriver.has("dad@gmail.com") }
        assertEquals("dad@gmail.com", (AccountGraph.accounts.state.value as AccountState.SignedIn).email)
        assertEquals(true, runBlocking { AccountGraph.devices.heartbeat().getOrThrow() })
        // An attempt cancelled midway, as when its screen goes, leaves the buttons usable.
        val stuck = object : DeviceRepository by FakeDeviceRepository() {
            override suspend fun registerThisDevice(kind: String, name: String): Result<Unit> =
                awaitCancellation()
        }
        runBlocking {
            val attempt = launch {
                GoogleSignInFlow.run(settings, FakeAccountRepository(), stuck, AccountGraph.entitlements, "phone", "Phone")
            }
            // yield lets the launched attempt run up to its suspension point before its state is
            // read.
            yield()
            assertEquals(GoogleSignInOutcome.Busy, GoogleSignInFlow.state.value)
            attempt.cancelAndJoin()
        }
        // After cancelAndJoin the flow must be back at Idle, which keeps the sign-in buttons
        // usable.
        assertEquals(GoogleSignInOutcome.Idle, GoogleSignInFlow.state.value)
    }

    @Test fun linkATvWithItsCode() {
        tv()
        val tvScreen = launch(ActivationActivity::class.java)
        // The id the link code was made with stays this TV's id once the background lookup ends.
        val tvId = AccountGraph.devices.deviceId
        // The code shows as two groups of three, e.g. AB1-C23; the phone must show it without the
        // dash.
        val shown = UiDriver.nodes().flatMap(UiDriver::texts).first { it.matches(Regex("[A-Z0-9]{3}-[A-Z0-9]{3}")) }
        assertTrue(UiDriver.has("New code in ", substring = true))
        // The phone follows the App Link of the code, already filled in.
        val uid = signUp()
        // The code is sent in lower case, so the phone has to normalise it before showing it in
        // upper case.
        val phone = launch(AccountActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://pairing.example/link?code=${shown.lowercase()}")))
        assertTrue(UiDriver.has(shown.replace("-", "")))
        UiDriver.click("Link TV")
        eventually { UiDriver.has("Linked: robolectric") }
        // The TV's next poll finds the claim and signs in with its own token, then leaves.
        phone.finish()
        // Five seconds of clock let the TV's poll run; afterwards the TV must be finishing, signed
        // in as the phone's uid and still holding its own device id.
        UiDriver.advance(5_000)
        assertTrue(tvScreen.isFinishing)
        assertEquals(uid, (AccountGraph.accounts.state.value as AccountState.SignedIn).uid)
        assertEquals(tvId, AccountGraph.devices.deviceId)
    }

    @Test fun devicesListAndRemove() {
        signUp()
        otherDevice("Den TV")
        account("devices")
        eventually { UiDriver.has("[tv] Den TV") }
        // Two of three are the phone registered by signUp and Den TV.
        assertTrue(UiDriver.has("2 of 3 devices used") && UiDriver.has("Last seen: just now"))
        val rows = UiDriver.nodes().flatMap(UiDriver::texts).filter { it.startsWith("[") }
        // Remove buttons line up with the rows starting with [, so a row's index picks its button.
        UiDriver.click("Remove", index = rows.indexOf("[tv] Den TV"))
        assertTrue(UiDriver.has("Remove \"Den TV\" from your account?"))
        // index 2 passes the two row buttons and picks the confirmation's Remove.
        UiDriver.click("Remove", index = 2)
        eventually { !UiDriver.has("[tv] Den TV") }
        assertTrue(UiDriver.has("1 of 3 devices used"))
    }
}
