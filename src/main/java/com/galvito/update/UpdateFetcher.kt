package com.galvito.update

import android.util.Log
import com.galvito.app.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches the published release manifest. */
object UpdateFetcher {
    private const val TAG = "FFDirectUpdate"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The latest release, or null when the manifest cannot be fetched or is not valid. An APK
     * address over plain http is accepted only from a manifest that was itself fetched over http.
     */
    suspend fun latest(
        url: String = BuildConfig.UPDATE_MANIFEST_URL,
    ): LatestRelease? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    Log.w(TAG, "update manifest ${response.code} for $url")
                    null
                } else {
                    LatestRelease.parse(body, allowInsecureApkUrl = url.startsWith("http://"))
                        ?: null.also { Log.w(TAG, "update manifest from $url is not valid") }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "update manifest failed for $url: ${e.message}")
            null
        }
    }
}
