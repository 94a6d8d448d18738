package com.galvito.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * Hands a downloaded APK to the platform for an actual install, and reports
 * which [InstallRoute] the device needs first.
 *
 * Never reinstalls over the running app: [install] refuses outright when the
 * downloaded file does not report this app's own package name, before ever
 * starting an install Intent.
 */
object ApkInstaller {

    private const val TAG = "FFDirectUpdate"
    const val APK_MIME = "application/vnd.android.package-archive"

    /** Works out which [InstallRoute] this device needs before an install. */
    internal fun route(context: Context): InstallRoute {
        // Before Android 8.0 there is no per-app install grant to ask for.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failure while reading the grant counts as not granted.
            runCatching { context.packageManager.canRequestPackageInstalls() }
                .getOrDefault(false)
        } else {
            // This branch runs before Android 8.0. Here the device-wide setting from
            // legacyNonMarketAllowed decides instead.
            true
        }
        return InstallRoute.of(
            sdkInt = Build.VERSION.SDK_INT,
            canRequestPackageInstalls = granted,
            nonMarketAllowed = legacyNonMarketAllowed(context),
        )
    }

    /**
     * Verifies [file] before it is ever handed to PackageInstaller: the APK's
     * `versionCode` must match [expectedVersionCode] (guards against a
     * corrupted or wrong download slipping through) and its `packageName`
     * must equal [Context.getPackageName] (guards against this channel
     * installing a different app over the running one).
     */
    fun verify(context: Context, file: File, expectedVersionCode: Int): Boolean {
        val info = runCatching {
            // Flags 0 read only basic fields. An unparsable file gives null and fails
            // verification.
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull() ?: return false
        // The long code includes the major part, so an archive with a nonzero major can never
        // equal an Int expectation.
        val versionMatches = PackageInfoCompat.getLongVersionCode(info) ==
            expectedVersionCode.toLong()
        val packageMatches = info.packageName == context.packageName
        if (!versionMatches || !packageMatches) {
            Log.w(
                TAG,
                "refusing ${info.packageName}@${PackageInfoCompat.getLongVersionCode(info)} " +
                    "(wanted ${context.packageName}@$expectedVersionCode)",
            )
            return false
        }
        return true
    }

    /**
     * Verifies [file] ([verify]) and, only if it checks out, starts the
     * system installer. Returns false on any verification or start failure -
     * the caller decides whether to surface that or stay quiet.
     */
    fun install(context: Context, file: File, expectedVersionCode: Int): Boolean {
        // Verification runs first, so a rejected file never gets a URI grant or an Intent.
        if (!verify(context, file, expectedVersionCode)) return false

        val uri: Uri = runCatching {
            // The authority must match a FileProvider declared as this package plus ".updates".
            // Any throw, such as for a file outside the provider's paths, returns false.
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        }.getOrNull() ?: return false

        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // context may not be an Activity.
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )
        } else {
            @Suppress("DEPRECATION")
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                .putExtra(Intent.EXTRA_RETURN_RESULT, false)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )
        }
        return try {
            // True means an installer activity was started, not that the install finished.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "no installer answered", e)
            false
        }
    }

    /**
     * Opens the per-app "install unknown apps" grant screen for this package. It is launched for a
     * result, so it carries no FLAG_ACTIVITY_NEW_TASK: with it Android would answer at once.
     */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /** Opens the system security settings screen. */
    fun securitySettingsIntent(): Intent =
        Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Only the value 1 counts as allowed. A missing setting or a read failure gives false.
     */
    private fun legacyNonMarketAllowed(context: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }.getOrDefault(false)
}
