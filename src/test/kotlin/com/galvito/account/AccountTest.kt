/*
 * Robolectric tests that drive AccountGraph's repositories through the Firebase clients: email
 * accounts, device registration and its limit, the live device list, TV link codes, household
 * settings sync and the access gate. Each test starts from TestWorld.reset and a fresh
 * AccountGraph.init. accounts and devices are getters, so each read goes through AccountGraph
 * rather than a value captured before init. Helpers sign up and register this phone, or register
 * other devices by calling the registerDevice callable directly.
 */
package com.galvito.account

import android.content.Context
import com.galvito.app.TestWorld
import com.galvito.app.grantEntitlements
import com.galvito.app.waitUntil
import com.galvito.core.filter.Profile
import com.galvito.settings.SettingsStore
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts get() = AccountGraph.accounts
    private val devices get() = AccountGraph.devices

    @Before fun setUp() {
        TestWorld.reset()
        AccountGraph.init(app)
        // Waits for the deviceId that init stores, so tests that read deviceId or register this
        // device start with it in place.
        waitUntil { app.getSharedPreferences("familyfilter_device", Context.MODE_PRIVATE).contains("deviceId") }
    }

    private fun uid() = (accounts.state.value as AccountState.SignedIn).uid
    private fun signUp(email: String = "parent@example.com") = runBlocking {
        // The spaces around the email pass only if signUp accepts padded input; the phone then
        // becomes the household's first device.
        accounts.signUp(" $email ", "secret1").getOrThrow()
        devices.registerThisDevice("phone", "Phone").getOrThrow()
    }
    private fun message(result: Result<*>) = result.exceptionOrNull()?.message.orEmpty()
    private fun otherDevice(id: String) = runBlocking {
        // Registers a TV for the signed-in household straight through the callable, leaving
        // devices.deviceId untouched.
        FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("registerDevice")
            .call(mapOf("deviceId" to id, "model" to "M", "kind" to "tv", "name" to id)).await()
    }

    @Test fun emailSignUpSignInAndReset() = runBlocking {
        assertEquals(AccountState.SignedOut, accounts.state.value)
        assertTrue(accounts.signUp("parent@example.com", "secret1").isSuccess)
        assertEquals("parent@example.com", (accounts.state.value as AccountState.SignedIn).email)
        // A second sign-up with the same email must fail; each failure below is recognised by a
        // fragment of its message.
        assertTrue(message(accounts.signUp("parent@example.com", "secret1")).contains("email address is already in use"))
        accounts.signOut()
        assertEquals(AccountState.SignedOut, accounts.state.value)
        assertTrue(message(accounts.signIn("parent@example.com", "wrong!")).contains("password is invalid"))
        assertTrue(message(accounts.signIn("nobody@example.com", "secret1")).contains("no user record"))
        assertTrue(message(accounts.signUp("not-an-email", "secret1")).contains("badly formatted"))
        assertTrue(message(accounts.signUp("kid@example.com", "123")).contains("at least 6 characters"))
        assertTrue(accounts.sendPasswordReset("parent@example.com").isSuccess)
        assertTrue(accounts.signIn("parent@example.com", "secret1").isSuccess)
    }

    @Test fun deviceLimitRemovalAndHeartbeat() = runBlocking {
        accounts.signUp("parent@example.com", "secret1")
        // With three other devices registered, the phone would be the fourth, so it is refused
        // with RESOURCE_EXHAUSTED.
        listOf("tv-1", "tv-2", "tv-3").forEach(::otherDevice)
        val refused = devices.registerThisDevice("phone", "Phone").exceptionOrNull() as FirebaseFunctionsException
        assertEquals(FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED, refused.code)
        assertTrue(refused.message!!.contains("device limit"))
        assertTrue(devices.removeDevice("tv-3").isSuccess)
        // Removing the same id a second time reports NOT_FOUND rather than succeeding again.
        assertEquals(FirebaseFunctionsException.Code.NOT_FOUND, (devices.removeDevice("tv-3").exceptionOrNull() as FirebaseFunctionsException).code)
        assertTrue(devices.registerThisDevice("phone", "Phone").isSuccess)
        // heartbeat yields true while this device is registered and false once it has been
        // removed.
        assertEquals(true, devices.heartbeat().getOrThrow())
        devices.removeDevice(devices.deviceId)
        assertEquals(false, devices.heartbeat().getOrThrow())
    }

    @Test fun liveDeviceList() = runBlocking {
        // Signed out, the flow emits one empty list and completes, which is why toList returns.
        assertEquals(listOf(emptyList<HouseholdDevice>()), devices.devices().toList())
        signUp()
        val seen = mutableListOf<List<String>>()
        // Unconfined starts collecting at once on the current thread, so the first list is
        // recorded before otherDevice runs; names are sorted so list order does not matter.
        val job = launch(Dispatchers.Unconfined) { devices.devices().collect { list -> seen += list.map { it.name }.sorted() } }
        otherDevice("tv-1")
        devices.removeDevice("tv-1")
        job.cancel()
        assertEquals(listOf(listOf("Phone"), listOf("Phone", "tv-1"), listOf("Phone")), seen)
    }

    @Test fun linkCodeSignsTheTvIn() = runBlocking {
        val links = AccountGraph.links
        val code = links.createLinkCode().getOrThrow()
        // A code is six upper-case letters or digits, and its expiry lies in the future.
        assertTrue(code.code.matches(Regex("[A-Z0-9]{6}")) && code.expiresAt > System.currentTimeMillis())
        assertEquals(LinkPoll.Pending, links.pollLinkCode(code.code, code.secret).getOrThrow())
        // Claiming before anyone is signed in fails as NotSignedIn.
        assertTrue(links.claimLinkCode(code.code).exceptionOrNull()!!.toCallableFailure() is CallableFailure.NotSignedIn)
        // The phone signs in and claims the code, typed loosely.
        signUp()
        val phoneUid = uid()
        // Lower case and dashes must still match, e.g. code ABC123 typed as abc-123.
        assertTrue(links.claimLinkCode(code.code.lowercase().chunked(3).joinToString("-")).isSuccess)
        // Once claimed, the code cannot be claimed again.
        assertTrue(links.claimLinkCode(code.code).exceptionOrNull()!!.toCallableFailure() is CallableFailure.CodeExpiredOrUsed)
        // The TV, signed out, sees the claim and signs in with its token.
        accounts.signOut()
        val claimed = links.pollLinkCode(code.code, code.secret).getOrThrow() as LinkPoll.Claimed
        assertTrue(accounts.signInWithCustomToken(claimed.customToken).isSuccess)
        // The TV, signed in with the custom token, lands on the same uid as the phone that claimed
        // the code.
        assertEquals(phoneUid, uid())
        assertEquals(true, devices.heartbeat().getOrThrow())
    }

    @Test fun householdSettingsSync() = runBlocking {
        val household = AccountGraph.householdSettings
        val store = SettingsStore(app)
        // Before sign-in, an update goes straight to the local SettingsStore.
        assertTrue(household.update { it.copy(profile = Profile.STRICT) }.isSuccess)
        assertEquals(Profile.STRICT, store.profile)
        signUp()
        waitUntil { household.isManagedRemotely.value }
        val doc = FirebaseFirestore.getInstance().collection("households").document(uid()).collection("settings").document("current")
        // The first server snapshot finds no document and seeds it from the local settings.
        waitUntil { runBlocking { doc.get().await().exists() } }
        assertEquals("strict", doc.get().await().getString("profile"))
        assertTrue(household.update { it.copy(showSubtitles = true) }.isSuccess)
        assertEquals(true, doc.get().await().getBoolean("showSubtitles"))
        // This property makes the update below fail; finally clears it so later tests do not
        // inherit it.
        System.setProperty("stub.firestore.offline", "true")
        try {
            assertTrue(household.update { it.copy(profile = Profile.OFF) }.isFailure)
        } finally {
            System.clearProperty("stub.firestore.offline")
        }
        // A failed remote write leaves both the shared state and the local store on STRICT.
        assertEquals(Profile.STRICT, household.settings.value.profile)
        assertEquals(Profile.STRICT, store.profile)
    }

    @Test fun accessRules() = runBlocking {
        val gate = AccountGraph.gate()
        assertEquals(GateDecision.BlockedSignedOut, gate.evaluate(assumeOnline = true))
        signUp()
        // Offline with nothing cached, the gate answers REASON_UNCHECKED; online, it reports the
        // missing subscription.
        assertEquals(GateDecision.BlockedNoEntitlement(AccessGate.REASON_UNCHECKED), gate.evaluate(assumeOnline = false))
        assertEquals(GateDecision.BlockedNoEntitlement("no active GalviTo subscription"), gate.evaluate(assumeOnline = true))
        // device_slot_4 gives a device limit of 4, as the assertion on deviceLimit shows.
        grantEntitlements(uid(), "familyfilter_premium", "device_slot_4")
        assertEquals(GateDecision.Allowed, gate.evaluate(assumeOnline = true))
        assertEquals(4, (AccountGraph.entitlements.entitlement.value as Entitlement.Active).deviceLimit)
        // Offline, the cached grant carries the household for seven days.
        assertEquals(GateDecision.Allowed, gate.evaluate(assumeOnline = false))
        // Backdating cachedAt by eight days (8 × 24 × 3,600,000 ms) puts the cache past the
        // seven-day offline allowance; commit writes it before the gate reads it.
        app.getSharedPreferences("familyfilter_entitlement", Context.MODE_PRIVATE).edit()
            .putLong("cachedAt", System.currentTimeMillis() - 8 * 24 * 3_600_000L).commit()
        val stale = gate.evaluate(assumeOnline = false) as GateDecision.BlockedNoEntitlement
        assertTrue(stale.reason.startsWith("offline for more than 7 days"))
        devices.removeDevice(devices.deviceId)
        // A removed device is blocked even though the entitlement is still valid.
        assertEquals(GateDecision.BlockedDeviceRemoved, gate.evaluate(assumeOnline = true))
    }
}
