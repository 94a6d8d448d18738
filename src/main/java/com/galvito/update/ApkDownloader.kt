package com.galvito.update

import android.content.Context
import android.util.Log
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release APK into the app's cache directory, then checks the
 * file's SHA-256 against the release's checksum before `ApkInstaller` is
 * allowed to hand it to PackageInstaller.
 *
 * A download that silently "succeeds" but writes a file of the wrong size or
 * content would otherwise reach the installer - the [Sha256] comparison exists
 * so that file is discarded here, not discovered later by PackageInstaller.
 */
object ApkDownloader {

    private const val TAG = "FFDirectUpdate"
    /**
     * OkHttp applies these to each connect and to each read wait, not to the whole transfer, so a
     * large APK can take longer than ten seconds overall.
     */
    private const val TIMEOUT_SECONDS = 10L

    /**
     * Dedicated client for APK downloads: short timeouts, and redirects are
     * followed only when they stay on the same scheme.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .build()
    }

    /** Directory downloads land in. */
    fun directory(context: Context): File = File(context.cacheDir, "updates")

    /**
     * Putting the version code in the name lets a retry find the earlier download and lets
     * purgeStale parse the code back out. For example, 42 gives ff-42.apk.
     */
    fun fileFor(context: Context, versionCode: Int): File =
        File(directory(context), "ff-$versionCode.apk")

    /**
     * Downloads [release]'s APK, reports progress to [onProgress] (0-100),
     * and verifies its SHA-256 against [LatestRelease.sha256] before
     * returning - a mismatch deletes the local file and returns null rather
     * than handing a possibly-corrupt (or tampered) APK to PackageInstaller.
     *
     * Returns the verified [File], or null on any failure (network error,
     * non-2xx, truncated body, checksum mismatch).
     */
    suspend fun download(
        context: Context,
        release: LatestRelease,
        onProgress: (Int) -> Unit = {},
    ): File? = withContext(Dispatchers.IO) {
        // Resolved outside both try blocks so each catch can delete it.
        val target = fileFor(context, release.versionCode)
        try {
            directory(context).mkdirs()
            // A leftover download from an earlier attempt: reuse it if its
            // checksum still matches, rather than re-downloading an APK the
            // device already has verified.
            if (target.isFile &&
                Sha256.matches(release.sha256, target.inputStream().use(Sha256::of))
            ) {
                onProgress(100)
                return@withContext target
            }
        } catch (e: Exception) {
            Log.w(TAG, "apk download failed", e)
            // A failed download never leaves a partial file behind for
            // ApkInstaller to blow up on.
            target.delete()
            return@withContext null
        }

        try {
            val request = Request.Builder().url(release.apkUrl).get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    Log.w(TAG, "apk download HTTP ${response.code}")
                    return@withContext null
                }
                // This is -1 when the server sends no length. Progress then stays silent until the
                // final 100.
                val total = body.contentLength()
                val md = MessageDigest.getInstance("SHA-256")
                var written = 0L
                // The digest updates as bytes are read, so the file is hashed in the same pass
                // that writes it.
                DigestInputStream(body.byteStream(), md).use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(Sha256.BUFFER)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            written += read
                            // The multiply happens in Long before the divide. For example,
                            // 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 =
                            // 50, and that product would overflow an Int.
                            if (total > 0) onProgress((written * 100 / total).toInt())
                        }
                    }
                }
                val digest = Sha256.hex(md.digest())
                // No byte count is compared with total, so a short body is caught here by the
                // checksum.
                if (!Sha256.matches(release.sha256, digest)) {
                    Log.w(TAG, "apk sha256 mismatch - discarding")
                    target.delete()
                    return@withContext null
                }
                onProgress(100)
                target
            }
        } catch (e: Exception) {
            Log.w(TAG, "apk download failed", e)
            target.delete()
            null
        }
    }

    /**
     * Deletes any downloaded APKs at or below [currentVersionCode], along with
     * any file in the directory whose name carries no version code.
     */
    fun purgeStale(context: Context, currentVersionCode: Int) {
        // Purging is best effort. Any I/O or security failure is swallowed.
        runCatching {
            directory(context).listFiles()?.forEach { file ->
                val code = file.name.removePrefix("ff-").removeSuffix(".apk").toIntOrNull()
                // A name that does not parse counts as stale. An equal code goes too, because that
                // version is already installed.
                if (code == null || code <= currentVersionCode) file.delete()
            }
        }
    }
}
