/*
 * Tests the in-app update flow from the settings screen. A StandInServer serves latest.json and
 * the APK from a temp folder, and a settings preference points the update check at that manifest.
 * A download whose SHA-256 matches is handed to the installer after the install-unknown-apps
 * permission is granted. A mismatched checksum or a malformed manifest is refused with a message
 * and no offer to install.
 */
package com.galvito.update

import android.app.Activity
import android.content.Intent
import com.galvito.app.ScreenTest
import com.galvito.app.UiDriver
import com.galvito.settings.SettingsActivity
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest : ScreenTest() {
    private val folder = Files.createTempDirectory("updates").toFile()
    private val server = StandInServer(folder).start()

    @After fun stop() = server.stop()

    /** A real (code-free) package archive of this app at versionCode 18, made with aapt. */
    private fun apk(): File {
        val manifest = File(folder, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.galvito.app" android:versionCode="18" android:versionName="0.3.0"><application/></manifest>""")
        }
        val apk = File(folder, "galvito-18.apk")
        // Needs aapt on the path and framework resources at this location; a non-zero exit fails
        // check before any test step runs.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start()
        check(aapt.waitFor() == 0)
        return apk
    }

    private fun manifest(sha256: String) = File(folder, "latest.json").writeText(
        """{"versionCode":18,"versionName":"0.3.0","apkUrl":"${server.baseUrl}/files/galvito-18.apk","sha256":"$sha256","notes":"Faster start"}""",
    )

    private fun launchSettings(): Activity {
        settingsPrefs.edit().putBoolean("welcome_seen", true).putString("update_manifest_url", "${server.baseUrl}/files/latest.json").commit()
        return launch(SettingsActivity::class.java)
    }

    @Test fun newerReleaseIsDownloadedVerifiedAndInstalled() {
        // The manifest carries the real digest of the built archive, so verification passes.
        manifest(apk().inputStream().use(Sha256::of))
        val activity = launchSettings()
        eventually { UiDriver.has("GalviTo 0.3.0 is ready to install.\n\nFaster start") }
        UiDriver.click("Update now")
        // Installing needs this app's "install unknown apps" permission first.
        var asked: Intent? = null
        // The permission request starts asynchronously after the click, so poll until it has been
        // sent.
        eventually { asked = shadowOf(activity).nextStartedActivityForResult?.intent; asked != null }
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked!!.action)
        // The settings screen is started for a result, which needs it in the same task, so
        // NEW_TASK must be absent.
        assertEquals(0, asked!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then returning RESULT_OK lets the pending launcher go on to
        // install; pump runs the queued work.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
        UiDriver.pump()
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The verified file is handed to the installer through the app's content provider, under
        // the name ff-18.apk.
        assertEquals("content://com.galvito.app.updates/updates/ff-18.apk", install.data.toString())
        assertEquals(ApkInstaller.APK_MIME, install.type)
    }

    @Test fun checksumMismatchIsRejected() {
        apk()
        // A well-formed digest that differs from the archive's real one.
        manifest("0".repeat(64))
        launchSettings()
        eventually { UiDriver.has("Update now") }
        UiDriver.click("Update now")
        eventually { UiDriver.has("Could not update - the download did not complete", substring = true) }
        // The rejected download is deleted from the cache rather than kept.
        assertFalse(File(app.cacheDir, "updates/ff-18.apk").exists())
    }

    @Test fun invalidManifestIsRejected() {
        // versionCode is a string here, and apkUrl and sha256 are not a URL and a digest, so the
        // manifest is refused.
        File(folder, "latest.json").writeText("""{"versionCode":"18","versionName":"0.3.0","apkUrl":"x","sha256":"y"}""")
        launchSettings()
        UiDriver.click("Check for updates")
        eventually { UiDriver.has("Could not check for updates") }
        // A failed check never offers an update.
        assertFalse(UiDriver.has("Update now"))
    }
}
