package com.galvito.subtitles

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The HTTP client the subtitle and Cinemeta lookups share. */
object HttpClients {
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** The shared client, built on first use. */
    fun default(): OkHttpClient = client
}
