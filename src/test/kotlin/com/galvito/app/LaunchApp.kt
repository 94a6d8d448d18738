/*
 * Runs the app under Robolectric as a scriptable launcher, steered by app.* system properties.
 * launch sets a phone or TV configuration, can start StandInServer on a folder and point the
 * settings at it, writes typed preferences, and then starts the first activity. Each script step
 * acts through UiDriver and is followed by follow, which runs the services the app started or
 * stopped and launches the activities it started, so current tracks the top in-app activity. start
 * lets the clock settle, prints the screen and writes a numbered PNG, or reports the result of an
 * activity that finished at once.
 */
package com.galvito.app

import android.app.Activity
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.input.key.Key
import com.galvito.settings.SettingsStore
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

/** `mvn -q -Prun` entry: runs [LaunchApp] under Robolectric and exits with its status. */
fun main() {
    // Going through JUnit lets the Robolectric runner set up the Android environment; each
    // failure's trace is printed before the exit.
    val result = JUnitCore.runClasses(LaunchApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * A missing property reads as empty.
 */
private fun prop(name: String) = System.getProperty("app.$name").orEmpty()
/**
 * Parses k=v;k=v and drops parts without =; only the key is trimmed, and the value keeps
 * everything after the first =, so " a = b=c" gives "a" to " b=c".
 */
private fun pairs(value: String) = value.split(';').filter { '=' in it }.map { it.substringBefore('=').trim() to it.substringAfter('=') }

/**
 * Names for key: steps; they match case-insensitively because the argument is lowercased before
 * lookup.
 */
private val KEYS = mapOf(
    "up" to Key.DirectionUp, "down" to Key.DirectionDown, "left" to Key.DirectionLeft, "right" to Key.DirectionRight,
    "center" to Key.DirectionCenter, "enter" to Key.Enter, "back" to Key.Back, "tab" to Key.Tab, "space" to Key.Spacebar,
    "menu" to Key.Menu, "play" to Key.MediaPlayPause,
)

/**
 * Not a *Test, so Surefire skips it. Starts the manifest's launcher activity, or the intent in
 * app.intent, as a phone or (app.device=tv) a TV; optionally serves a folder with the stand-in
 * server (app.serve, "demo" for a generated one) and points the settings at it; sets app.prefs;
 * runs app.script; follows the activities the app starts; prints each screen and writes PNGs.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private val out = File("target/screens")
    private var shots = 0

    @Test fun launch() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val tv = prop("device") == "tv"
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television-xhdpi" else "w411dp-h731dp-port-xhdpi")
        // Both the leanback feature and the television UI mode are set, so the app sees a TV
        // whichever of the two it checks.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        if (tv) shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // One editor gathers the server URLs and app.prefs, and all of them are committed before
        // the first activity starts.
        val prefs = app.getSharedPreferences("familyfilter_settings", Context.MODE_PRIVATE).edit()
        prop("serve").takeIf { it.isNotBlank() }?.let { folder ->
            val root = if (folder == "demo") Fixture.write(File("target/demo-folder")) else File(folder)
            // The port comes from app.port and defaults to 11470.
            val server = StandInServer(root, System.getProperty("app.port", "11470").toInt()).start()
            println("stand-in server on ${server.baseUrl} serving ${root.absolutePath}")
            prefs.putString("subtitles_addon_base_url", server.baseUrl).putString("cinemeta_base_url", server.baseUrl)
                .putString("update_manifest_url", "${server.baseUrl}/files/latest.json")
        }
        // Typed as the app reads them: flags as Booleans, counts as Ints, times as Longs.
        for ((k, v) in pairs(prop("prefs"))) when {
            v == "true" || v == "false" -> prefs.putBoolean(k, v.toBoolean())
            // Only the last-update-check key becomes a Long, so 5 is an Int under any other key;
            // the Boolean test runs first and the Long test before the Int one.
            k == SettingsStore.KEY_LAST_UPDATE_CHECK && v.toLongOrNull() != null -> prefs.putLong(k, v.toLong())
            v.toIntOrNull() != null -> prefs.putInt(k, v.toInt())
            else -> prefs.putString(k, v)
        }
        prefs.commit()

        var current = start(intent(app))
        for (step in prop("script").split(';').filter { it.isNotBlank() }) {
            // Steps are op:arg; limit 2 keeps colons inside arg, and a step without a colon, such
            // as back, gets an empty arg.
            val (op, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (op) {
                "click" -> UiDriver.click(arg)
                "type" -> UiDriver.type(arg.substringBefore('='), arg.substringAfter('='))
                "key" -> UiDriver.key(KEYS[arg.lowercase()] ?: error("unknown key $arg; known: ${KEYS.keys}"))
                "wait" -> UiDriver.advance(arg.toLong())
                "back" -> UiDriver.key(Key.Back)
                "png" -> shot(arg)
                else -> error("unknown step $step")
            }
            // After every step, started services and activities are run so the next step acts on
            // the new top screen.
            current = follow(current)
            println("STEP $step -> ${screen()}")
        }
        shot("last")
    }

    /** The intent from app.intent (action, data, type, component, extra.KEY=VALUE), else the launcher's. */
    private fun intent(app: Context): Intent {
        val spec = pairs(prop("intent"))
        // Without app.intent, this package's launcher activity is used; single() throws unless
        // exactly one matches.
        if (spec.isEmpty()) {
            val main = app.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0).single()
            return Intent(Intent.ACTION_MAIN).setClassName(app, main.activityInfo.name)
        }
        val intent = Intent()
        for ((key, value) in spec) when {
            key == "action" -> intent.action = value
            // data and type each pass the other along, because setData alone clears the type and
            // setType alone clears the data, so their order in app.intent does not matter.
            key == "data" -> intent.setDataAndType(Uri.parse(value), intent.type)
            key == "type" -> intent.setDataAndType(intent.data, value)
            key == "component" -> intent.setClassName(app, value)
            key.startsWith("extra.") -> when {
                value == "true" || value == "false" -> intent.putExtra(key.removePrefix("extra."), value.toBoolean())
                // Numeric extras become Longs, never Ints, unlike numeric prefs.
                value.toLongOrNull() != null -> intent.putExtra(key.removePrefix("extra."), value.toLong())
                else -> intent.putExtra(key.removePrefix("extra."), value)
            }
        }
        // With no component given, the intent is resolved through the package manager, and the run
        // stops with an error when nothing handles it.
        if (intent.component == null) {
            intent.component = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
                ?: error("no activity of this app handles $intent")
        }
        return intent
    }

    /** Live services by class, created when first started and destroyed when stopped. */
    private val services = HashMap<String, ServiceController<out Service>>()
    // Grows with each start command, so every onStartCommand gets a new id.
    private var startId = 0

    /** Runs the services the app started or stopped, then starts the activities it started. */
    @Suppress("UNCHECKED_CAST")
    private fun follow(current: Activity): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var changed = false
        // Drains every queued service start; the controller is created once per class name and
        // reused, so later starts reach the same instance.
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            println("SERVICE START $name")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
            changed = true
        }
        generateSequence { app.nextStoppedService }.forEach { intent ->
            println("SERVICE STOP ${intent.component?.className}")
            // Stopping destroys the controller and forgets it, so a later start creates a fresh
            // service.
            services.remove(intent.component?.className)?.destroy()
            changed = true
        }
        // One second of clock lets the work the services began run before any activity is started.
        if (changed) UiDriver.advance(1_000)
        var top = current
        while (true) {
            val next = app.nextStartedActivity ?: return top
            // Activities of other packages are only printed; each in-app one is started and
            // becomes the new top, so a chain of starts ends on the last of them.
            if (next.component?.packageName == top.packageName) top = start(next) else println("STARTED (outside the app): $next")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        println("START ${intent.component?.className} $intent ${intent.extras ?: ""}")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // app.settleMs, 1500 ms by default, is how long the clock runs before the screen is read.
        UiDriver.advance(System.getProperty("app.settleMs", "1500").toLong())
        if (activity.isFinishing) {
            // Refused or done at once: what it hands back stands in for a screen.
            val code = shadowOf(activity).resultCode
            // Codes other than OK and CANCELED are printed as their number.
            val name = when (code) { Activity.RESULT_OK -> "RESULT_OK"; Activity.RESULT_CANCELED -> "RESULT_CANCELED"; else -> "$code" }
            println("RESULT ${activity.javaClass.simpleName}: $name ${shadowOf(activity).resultIntent?.extras ?: ""}")
            return activity
        }
        println("SCREEN ${activity.javaClass.simpleName}: ${screen()}")
        shot("screen-${shots++}")
        return activity
    }

    /** Writes a PNG of the screen on top, if any activity still shows one. */
    private fun shot(name: String) {
        // ComposeHost.top is null when no activity shows Compose content, and then no PNG is
        // written.
        if (ComposeHost.top != null) println("PNG: " + UiDriver.png(File(out, "$name.png")))
    }

    // A failed dump becomes a text line, so printing a screen never stops the run.
    private fun screen() = runCatching { UiDriver.dump() }.getOrElse { "(no content: ${it.message})" }
}
