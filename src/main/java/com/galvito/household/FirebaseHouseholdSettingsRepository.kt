/*
 * Keeps household settings in sync between a local cache and one Firestore document per signed-in
 * account. start follows account state: it attaches a snapshot listener on sign-in and detaches it
 * on sign-out or when collection ends. Each snapshot is turned into a RemoteDoc, merged through
 * SettingsSyncReducer, and may launch a one-time seeding of the remote document. update applies a
 * change locally first, then writes it for a signed-in account and reverts through the reducer if
 * the write fails. Only apply writes the cache and the settings flow, so the two stay in step.
 */
package com.galvito.household

import android.util.Log
import com.galvito.account.AccountRepository
import com.galvito.account.AccountState
import com.galvito.settings.LocalSettingsCache
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

class FirebaseHouseholdSettingsRepository(
    private val cache: LocalSettingsCache,
    private val accounts: AccountRepository,
    private val deviceId: () -> String,
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val scope: CoroutineScope,
) : HouseholdSettingsRepository {

    /**
     * Starts from the cached values, so settings are readable before any account state or snapshot
     * arrives.
     */
    private val _settings = MutableStateFlow(
        HouseholdSettings(profile = cache.profile, showSubtitles = cache.showSubtitles)
    )
    override val settings: StateFlow<HouseholdSettings> = _settings.asStateFlow()

    private val _isManagedRemotely = MutableStateFlow(false)
    override val isManagedRemotely: StateFlow<Boolean> = _isManagedRemotely.asStateFlow()

    private var registration: ListenerRegistration? = null
    /**
     * Set and cleared together with registration, so listen can tell that the same uid is already
     * attached.
     */
    private var listeningTo: String? = null
    /**
     * Holds each uid whose migration has been launched; membership is passed to migrationNeeded as
     * the already-attempted flag.
     */
    private val migrationAttempted = ConcurrentHashMap.newKeySet<String>()

    suspend fun start() {
        try {
            // collect suspends until the scope is cancelled or the flow fails, so the finally
            // block runs only then.
            accounts.state.collect { state ->
                when (state) {
                    is AccountState.SignedIn -> listen(state.uid)
                    AccountState.SignedOut -> stopListening()
                    // While loading, any existing listener stays attached.
                    AccountState.Loading -> Unit
                }
            }
        } finally {
            // Cancelled with the repository: the snapshot listener goes with it.
            stopListening()
        }
    }

    override suspend fun update(transform: (HouseholdSettings) -> HouseholdSettings): Result<Unit> {
        val before = _settings.value
        val next = transform(before)
        // An unchanged result skips both the cache write and the network write.
        if (next == before) return Result.success(Unit)
        // Applied before the write, so a signed-out user keeps the change locally and nothing is
        // sent.
        apply(next)
        val uid = (accounts.state.value as? AccountState.SignedIn)?.uid
            ?: return Result.success(Unit)
        val result: Result<Unit> = withContext(Dispatchers.IO) {
            runCatching {
                document(uid).set(body(next)).await()
            }
        }
        result.onFailure { error ->
            Log.w(TAG, "settings write rejected, reverting", error)
            // before was captured ahead of the local apply, so the reducer can choose between the
            // old value and the rejected one.
            apply(SettingsSyncReducer.onWriteFailed(before, next))
        }
        return result
    }

    private fun listen(uid: String) {
        // A repeated SignedIn emission for the same uid keeps the current listener instead of
        // re-registering it.
        if (listeningTo == uid && registration != null) return
        stopListening()
        listeningTo = uid
        _isManagedRemotely.value = true
        registration = document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.w(TAG, "settings listener failed", error)
                return@addSnapshotListener
            }
            val doc = toRemoteDoc(snapshot)
            // Merges with the current value rather than replacing it, so the reducer decides
            // whether the remote copy wins.
            apply(SettingsSyncReducer.onSnapshot(_settings.value, doc))
            if (SettingsSyncReducer.migrationNeeded(doc, uid in migrationAttempted)) {
                migrationAttempted.add(uid)
                // The uid is marked before launching, so later snapshots arriving during the
                // migration pass true to migrationNeeded.
                scope.launch { migrate(uid) }
            }
        }
    }

    private fun stopListening() {
        registration?.remove()
        registration = null
        listeningTo = null
        _isManagedRemotely.value = false
    }

    // Seeds the remote document from the local settings if it does not exist yet.
    private suspend fun migrate(uid: String) {
        val local = _settings.value
        runCatching {
            val ref = document(uid)
            firestore.runTransaction { tx ->
                if (!tx.get(ref).exists()) tx.set(ref, body(local))
                null
            }.await()
        }.onFailure { Log.w(TAG, "settings migration failed", it) }
    }

    private fun body(s: HouseholdSettings): Map<String, Any?> = buildMap {
        putAll(HouseholdSettingsCodec.toMap(s, deviceId()))
        // The server fills this in, so a local snapshot of a pending write can hold no timestamp
        // yet.
        put(HouseholdSettingsCodec.FIELD_UPDATED_AT, FieldValue.serverTimestamp())
    }

    private fun apply(next: HouseholdSettings) {
        cache.profile = next.profile
        cache.showSubtitles = next.showSubtitles
        _settings.value = next
    }

    private fun document(uid: String) = firestore.collection("households").document(uid)
        .collection("settings").document(DOC_ID)

    private fun toRemoteDoc(snapshot: DocumentSnapshot?): RemoteDoc {
        // A null snapshot or a cache-served one counts as not from the server.
        val fromServer = snapshot != null && !snapshot.metadata.isFromCache
        if (snapshot == null || !snapshot.exists()) return RemoteDoc.Missing(fromServer)
        val data = snapshot.data?.toMutableMap() ?: return RemoteDoc.Invalid(fromServer)
        // Normalize the server timestamp to epoch millis.
        val timestamp = runCatching { snapshot.getTimestamp(HouseholdSettingsCodec.FIELD_UPDATED_AT) }.getOrNull()
        // A missing or unreadable timestamp is stored as null rather than failing the decode.
        data[HouseholdSettingsCodec.FIELD_UPDATED_AT] = timestamp?.toDate()?.time
        val s = HouseholdSettingsCodec.fromMap(data)
        return if (s != null) RemoteDoc.Present(s, fromServer) else RemoteDoc.Invalid(fromServer)
    }

    private companion object {
        const val DOC_ID = "current"
        const val TAG = "FFAccount"
    }
}
