// Stand-in for the app's Firebase project (Auth, Firestore, Cloud Functions, Installations): one
// in-process server that does the real work of the contract: email/password, Google and
// custom-token accounts; documents with security rules and live listeners; the six callables of
// region europe-west1 (device registration with the household's device limit, heartbeat, removal,
// TV link codes that expire). A fresh server starts with each Application instance (each process,
// or each Robolectric test). Setting the system property stub.firestore.offline=true makes
// Firestore reads and writes fail as they do without a connection.
package com.google.firebase

import android.app.ActivityThread
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.revenuecat.purchases.Purchases
import java.security.MessageDigest
import java.security.SecureRandom

/** The server's state and the work of each Firebase call, shared by the stand-in clients. */
internal class FirebaseBackend {
    /** An account; Google and custom-token accounts have no password. */
    class User(val uid: String, val email: String?, var passwordHash: String?)

    /** A TV's link code, until a phone claims it and the TV collects its sign-in token. */
    class LinkCode(
        val code: String,
        val secret: String,
        val deviceId: String,
        val model: String,
        val expiresAt: Long,
    ) {
        var claimedBy: String? = null
        var customToken: String? = null
    }

    val users = mutableListOf<User>()
    var currentUser: User? = null
    val authListeners = mutableListOf<() -> Unit>()
    val documents = mutableMapOf<String, Map<String, Any?>>()
    val listeners = mutableMapOf<String, MutableList<() -> Unit>>()
    val linkCodes = mutableMapOf<String, LinkCode>()
    val customTokens = mutableMapOf<String, String>()
    val installationId = token(22)

    // ---- Auth ------------------------------------------------------------------------------

    /** The account of [email], in any case. */
    fun userByEmail(email: String): User? =
        users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** A new account with a random uid; the password is kept only as its hash. */
    fun newUser(email: String?, password: String?): User =
        User(token(28), email, password?.let(::hash)).also { users += it }

    /** Makes [user] the signed-in one (null signs out) and tells the auth listeners. */
    fun signIn(user: User?) {
        currentUser = user
        authListeners.toList().forEach { it() }
    }

    // ---- Firestore ---------------------------------------------------------------------------

    /** Fails as Firestore does offline, while stub.firestore.offline is true. */
    fun checkOnline() {
        if (System.getProperty("stub.firestore.offline") == "true") {
            throw FirebaseFirestoreException(
                "Failed to reach the server because the client is offline.",
                FirebaseFirestoreException.Code.UNAVAILABLE,
            )
        }
    }

    /** Security rules: a signed-in user reads its own household and writes only its settings. */
    fun checkAccess(path: String, write: Boolean) {
        val parts = path.split('/')
        val uid = currentUser?.uid
        val allowed = uid != null &&
            parts.size >= 2 &&
            parts[0] == "households" &&
            parts[1] == uid &&
            (!write || (parts.size == 4 && parts[2] == "settings"))
        if (!allowed) {
            throw FirebaseFirestoreException(
                "PERMISSION_DENIED: Missing or insufficient permissions.",
                FirebaseFirestoreException.Code.PERMISSION_DENIED,
            )
        }
    }

    /** Sets the document at [path] (null deletes it), with server timestamps filled in. */
    fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) {
            documents.remove(path)
        } else {
            documents[path] = data.mapValues { (_, v) ->
                if (v === SERVER_TIMESTAMP) Timestamp.now() else v
            }
        }
        // Listeners of the document and of its collection hear of the change.
        val heard = listeners[path].orEmpty() + listeners[path.substringBeforeLast('/')].orEmpty()
        heard.forEach { it() }
    }

    /** The paths of the documents directly in [collection], sorted. */
    fun children(collection: String): List<String> =
        documents.keys.filter { it.substringBeforeLast('/') == collection }.sorted()

    // ---- Functions ---------------------------------------------------------------------------

    /**
     * Runs the callable [name] of [region] with [data] for the signed-in user, failing as the
     * functions do: unauthenticated, a missing argument, not found, the device limit, an expired
     * or used code.
     */
    fun call(region: String, name: String, data: Any?): Any? {
        if (region != REGION) throw FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null)
        val args = data as? Map<*, *> ?: emptyMap<String, Any?>()

        /** The string argument [key]; a missing one fails the call. */
        fun arg(key: String): String = args[key] as? String
            ?: throw FirebaseFunctionsException("$key is required", Code.INVALID_ARGUMENT, null)

        /** The caller's uid; a signed-out caller fails the call. */
        fun uid(): String = currentUser?.uid
            ?: throw FirebaseFunctionsException(
                "The function must be called while authenticated.",
                Code.UNAUTHENTICATED,
                null,
            )
        val now = System.currentTimeMillis()
        return when (name) {
            "registerDevice" -> {
                register(uid(), arg("deviceId"), arg("model"), arg("kind"), arg("name"))
                mapOf("registered" to true)
            }
            "heartbeat" -> {
                val path = devicePath(uid(), arg("deviceId"))
                val device = documents[path]
                if (device != null) write(path, device + ("lastSeen" to SERVER_TIMESTAMP))
                mapOf("registered" to (device != null))
            }
            "removeDevice" -> {
                val path = devicePath(uid(), arg("deviceId"))
                if (path !in documents) {
                    throw FirebaseFunctionsException(
                        "No such device in this household.",
                        Code.NOT_FOUND,
                        null,
                    )
                }
                write(path, null)
                mapOf("removed" to true)
            }
            "createLinkCode" -> {
                // A code is never handed out twice.
                var code: String
                do code = token(6, CODE_ALPHABET) while (code in linkCodes)
                val link = LinkCode(
                    code,
                    token(32),
                    arg("deviceId"),
                    arg("model"),
                    now + LINK_CODE_TTL_MS,
                )
                linkCodes[code] = link
                mapOf("code" to link.code, "secret" to link.secret, "expiresAt" to link.expiresAt)
            }
            "pollLinkCode" -> {
                val link = linkCodes[arg("code")]?.takeIf { it.secret == arg("secret") }
                    ?: throw FirebaseFunctionsException("Unknown link code.", Code.NOT_FOUND, null)
                // A claimed code stays claimed after it expires, so a late poll still signs in.
                when {
                    link.customToken != null ->
                        mapOf("status" to "claimed", "customToken" to link.customToken)
                    now >= link.expiresAt -> mapOf("status" to "expired")
                    else -> mapOf("status" to "pending")
                }
            }
            "claimLinkCode" -> {
                val uid = uid()
                val link = linkCodes[arg("code")]?.takeIf { it.claimedBy == null }
                    ?: throw FirebaseFunctionsException(
                        "That code is not valid or was already used.",
                        Code.NOT_FOUND,
                        null,
                    )
                if (now >= link.expiresAt) {
                    throw FirebaseFunctionsException(
                        "That code has expired.",
                        Code.DEADLINE_EXCEEDED,
                        null,
                    )
                }
                val name = link.model.ifBlank { "TV" }
                register(uid, link.deviceId, link.model, "tv", name)
                link.claimedBy = uid
                link.customToken = token(40).also { customTokens[it] = uid }
                mapOf("deviceName" to name)
            }
            else -> throw FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null)
        }
    }

    /**
     * Adds the device to the household, or refreshes it; a new one is refused once the household
     * is at its device limit.
     */
    private fun register(uid: String, deviceId: String, model: String, kind: String, name: String) {
        val path = devicePath(uid, deviceId)
        if (path !in documents && children("households/$uid/devices").size >= deviceLimit(uid)) {
            throw FirebaseFunctionsException(
                "This household has reached its device limit (${deviceLimit(uid)}).",
                Code.RESOURCE_EXHAUSTED,
                null,
            )
        }
        write(
            path,
            mapOf("name" to name, "model" to model, "kind" to kind, "lastSeen" to SERVER_TIMESTAMP),
        )
    }

    /**
     * Three devices, plus one for each device add-on the household holds in the billing service.
     */
    private fun deviceLimit(uid: String): Int {
        val addOns = Purchases.activeEntitlements(uid).keys.count { it.startsWith("device_slot_") }
        return (3 + addOns).coerceAtMost(6)
    }

    /** Where a household's device is stored. */
    private fun devicePath(uid: String, deviceId: String) = "households/$uid/devices/$deviceId"

    companion object {
        const val REGION = "europe-west1"
        const val LINK_CODE_TTL_MS = 5 * 60 * 1000L
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val TOKEN_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val SERVER_TIMESTAMP = Any()
        private val random = SecureRandom()
        private var app: Any? = null
        private var server: FirebaseBackend? = null

        /** A random token of [length] characters of [alphabet]. */
        fun token(length: Int, alphabet: String = TOKEN_ALPHABET): String =
            String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

        /** The SHA-256 of [password], in hex. */
        fun hash(password: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(password.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** The server of the running Application; a new Application starts a new one. */
        @Synchronized
        fun get(): FirebaseBackend {
            val current = ActivityThread.currentApplication()
            if (server == null || app !== current) {
                app = current
                server = FirebaseBackend()
            }
            return server!!
        }
    }
}

/** Server time as Firestore stores it. */
class Timestamp(val seconds: Long, val nanoseconds: Int) {
    /** The same instant as a Date. */
    fun toDate(): java.util.Date = java.util.Date(seconds * 1000 + nanoseconds / 1_000_000)

    companion object {
        /** The current time, to the millisecond. */
        fun now(): Timestamp = System.currentTimeMillis().let {
            Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000)
        }
    }
}
