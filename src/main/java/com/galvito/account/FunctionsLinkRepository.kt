/*
 * Links a TV to an account through three Firebase callable functions. The TV calls createLinkCode
 * with its device id, model and kind, then polls with the returned code and secret until the code
 * is claimed or expires, while another device claims it by code. Every call goes through callable,
 * and runCatching turns any thrown error into a failed Result that is also logged.
 */
package com.galvito.account

import android.util.Log
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * The wire-level implementation of [LinkRepository]. Talks to the pairing
 * callables through the plain `getHttpsCallable(name)` call.
 */
class FunctionsLinkRepository(
    private val functions: FirebaseFunctions,
    private val devices: DeviceRepository,
    private val model: String,
) : LinkRepository {

    override suspend fun createLinkCode(): Result<LinkCode> = runCatching {
        val data = callable(
            "createLinkCode",
            mapOf(
                "deviceId" to devices.deviceId,
                "model" to model,
                "kind" to KIND_TV,
            ),
        )
        // A missing or mistyped field throws and so becomes a failure; expiresAt takes any Number,
        // for example Int or Double, as a Long.
        LinkCode(
            code = data["code"] as String,
            secret = data["secret"] as String,
            expiresAt = (data["expiresAt"] as Number).toLong(),
        )
    }.onFailure { Log.w(TAG, "createLinkCode failed", it) }

    override suspend fun pollLinkCode(code: String, secret: String): Result<LinkPoll> =
        runCatching {
            val data = callable("pollLinkCode", mapOf("code" to code, "secret" to secret))
            // A missing status gives null here and falls to the else branch, so it fails with the
            // message "unexpected link status 'null'".
            when (val status = data["status"] as? String) {
                "pending" -> LinkPoll.Pending
                "expired" -> LinkPoll.Expired
                "claimed" -> LinkPoll.Claimed(
                    customToken = data["customToken"] as? String
                        ?: error("claimed without a custom token"),
                )
                else -> error("unexpected link status '$status'")
            }
        }.onFailure { Log.w(TAG, "pollLinkCode failed", it) }

    override suspend fun claimLinkCode(code: String): Result<String> = runCatching {
        // A typed "ab-12 cd" is sent as "AB12CD"; when the response has no deviceName, "this TV"
        // is returned.
        val data = callable("claimLinkCode", mapOf("code" to normalise(code)))
        (data["deviceName"] as? String) ?: "this TV"
    }.onFailure { Log.w(TAG, "claimLinkCode failed", it) }

    /**
     * A response whose data is not a map fails here with the callable's name, for example
     * "pollLinkCode returned no data".
     */
    private suspend fun callable(name: String, data: Map<String, Any>): Map<*, *> =
        functions.getHttpsCallable(name).call(data).await().data as? Map<*, *>
            ?: error("$name returned no data")

    private companion object {
        const val KIND_TV = "tv"
        const val TAG = "FFAccount"

        /**
         * Keep only letters and digits and uppercase the rest, so a code typed
         * lowercase or with separators still matches.
         */
        fun normalise(code: String): String =
            code.filter { it.isLetterOrDigit() }.uppercase()
    }
}
