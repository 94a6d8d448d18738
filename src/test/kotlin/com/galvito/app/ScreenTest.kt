package com.galvito.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.galvito.account.AccountGraph
import com.galvito.account.AccountState
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the tests that drive activities through the Compose host. */
abstract class ScreenTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val settingsPrefs = app.getSharedPreferences("familyfilter_settings", Context.MODE_PRIVATE)

    @Before fun freshWorld() {
        TestWorld.reset()
        // No launch-time update check leaves this machine; tests that want one point it elsewhere.
        settingsPrefs.edit().putString("update_manifest_url", "http://127.0.0.1:9/latest.json")
            .putBoolean("setup_guide_dismissed", true).commit()
    }

    protected fun tv() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { UiDriver.advance(500) }

    /** Waits for work on other threads, pumping frames meanwhile. */
    protected fun eventually(condition: () -> Boolean) = try {
        waitUntil { UiDriver.pump(); condition() }
    } catch (e: IllegalStateException) {
        throw IllegalStateException("timed out on: ${runCatching { UiDriver.dump() }.getOrElse { it.toString() }}", e)
    }

    protected fun signUp(email: String = "parent@example.com"): String = runBlocking {
        AccountGraph.init(app)
        devicePrimed()
        AccountGraph.accounts.signUp(email, "secret1").getOrThrow()
        AccountGraph.devices.registerThisDevice("phone", "Phone").getOrThrow()
        (AccountGraph.accounts.state.value as AccountState.SignedIn).uid
    }

    /** AccountGraph.init resolves this device's id in the background; sign-ins wait for it. */
    protected fun devicePrimed() = waitUntil { app.getSharedPreferences("familyfilter_device", Context.MODE_PRIVATE).contains("deviceId") }

    protected fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
