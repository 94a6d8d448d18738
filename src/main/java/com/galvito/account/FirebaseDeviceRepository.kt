package com.galvito.account

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * [DeviceRepository] over the `registerDevice`, `heartbeat`, and `removeDevice`
 * callable functions plus a Firestore listener over the household's `devices`
 * subcollection.
 *
 * The Firebase Installations id is resolved once by [prime] and cached in
 * SharedPreferences, so [deviceId] can answer synchronously. If [prime] was
 * never called, [deviceId] falls back to [fetchDeviceId], which blocks the
 * caller via [Tasks.await] and logs a warning when that happens on the main thread.
 */
class FirebaseDeviceRepository(
    context: Context,
    private val appVersion: String,
    private val model: String,
    private val functions: FirebaseFunctions,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val installations: FirebaseInstallations = FirebaseInstallations.getInstance(),
) : DeviceRepository {

    /**
     * applicationContext keeps the repository from holding an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: fetchDeviceId()

    /**
     * Resolve and cache the install id asynchronously (suspending, no main-thread
     * blocking). A later [deviceId] then returns the cached value immediately.
     * If the Installations id is unavailable, a random local id is cached instead.
     */
    suspend fun prime() {
        if (prefs.contains(KEY_DEVICE_ID)) return
        val id = try {
            installations.id.await()
        } catch (e: Exception) {
            Log.w(TAG, "installations id unavailable, using a local id", e)
            // The random id is cached like a real one. Later launches return early in prime and
            // never retry Installations.
            UUID.randomUUID().toString()
        }
        store(id)
    }

    /**
     * Blocking resolve used only when [prime] was never called. Waits up to
     * [ID_TIMEOUT_SECONDS] for the Installations id, falling back to a random
     * local id, and warns when called on the main thread.
     */
    private fun fetchDeviceId(): String {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "deviceId requested on the main thread before prime(); this blocks")
        }
        val id = try {
            // A timeout or failure throws, and the catch turns it into a local id.
            Tasks.await(installations.id, ID_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "installations id unavailable, using a local id", e)
            UUID.randomUUID().toString()
        }
        return store(id)
    }

    /**
     * Caches [id] unless an id is already stored, and returns the stored one. [prime] and
     * [fetchDeviceId] can both be resolving at once; checking and writing under one lock makes
     * the first to finish win, so the device never reports under two ids.
     */
    private fun store(id: String): String = synchronized(prefs) {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        // apply writes to disk asynchronously, but the in-memory value is visible to deviceId
        // at once.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        id
    }

    override suspend fun registerThisDevice(kind: String, name: String): Result<Unit> =
        runCatching {
            functions.getHttpsCallable("registerDevice")
                .call(
                    mapOf(
                        "deviceId" to deviceId,
                        "model" to model,
                        "kind" to kind,
                        "name" to name,
                    ),
                )
                .await()
            // Unit makes the Result type Result<Unit> rather than the callable's result.
            Unit
        }.onFailure { Log.w(TAG, "registerDevice failed", it) }

    override suspend fun heartbeat(): Result<Boolean> = runCatching {
        val data = functions.getHttpsCallable("heartbeat")
            .call(
                mapOf(
                    "deviceId" to deviceId,
                    "appVersion" to appVersion,
                ),
            )
            .await()
            .data
        @Suppress("UNCHECKED_CAST")
        val map = data as? Map<String, Any?>
        (map?.get("registered") as? Boolean) ?: true
    }.onFailure { Log.w(TAG, "heartbeat failed", it) }

    override fun devices(): Flow<List<HouseholdDevice>> = callbackFlow {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            trySend(emptyList())
            // callbackFlow requires the channel to be closed or awaitClose to be reached before
            // the block returns. Closing here ends the flow right after the single empty list.
            close()
            return@callbackFlow
        }
        val reg = firestore.collection("households")
            .document(uid)
            .collection("devices")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.w(TAG, "device listener failed", error)
                    return@addSnapshotListener
                }
                // A null snapshot yields an empty list. Missing string fields become "".
                val list = snapshot?.documents.orEmpty().map { doc ->
                    HouseholdDevice(
                        id = doc.id,
                        name = doc.getString("name").orEmpty(),
                        model = doc.getString("model").orEmpty(),
                        kind = doc.getString("kind").orEmpty(),
                        // Null when the document has no lastSeen timestamp.
                        lastSeen = doc.getTimestamp("lastSeen")?.toDate()?.time,
                    )
                }
                // The snapshot callback cannot suspend, so trySend is used. It drops the list
                // rather than waiting if the buffer is full.
                trySend(list)
            }
        // Removes the Firestore listener when the collector cancels. Without it the listener would
        // keep firing after collection stops.
        awaitClose { reg.remove() }
    }

    override suspend fun removeDevice(deviceId: String): Result<Unit> = runCatching {
        functions.getHttpsCallable("removeDevice")
            .call(mapOf("deviceId" to deviceId))
            .await()
        Unit
    }.onFailure { Log.w(TAG, "removeDevice failed", it) }

    private companion object {
        const val TAG = "FFAccount"
        const val FILE = "familyfilter_device"
        const val KEY_DEVICE_ID = "deviceId"
        const val ID_TIMEOUT_SECONDS = 10L
    }
}
