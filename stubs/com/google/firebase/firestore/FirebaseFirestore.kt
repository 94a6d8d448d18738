// Stand-in for Cloud Firestore: documents live in the in-process FirebaseBackend under its security
// rules; snapshot listeners get the current state when added and again on every change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend
import com.google.firebase.Timestamp

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNAVAILABLE, PERMISSION_DENIED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

object FieldValue {
    fun serverTimestamp(): Any = FirebaseBackend.SERVER_TIMESTAMP
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    val metadata = SnapshotMetadata(isFromCache = false)
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
    fun getTimestamp(field: String): Timestamp? = data?.get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class Transaction internal constructor(private val server: FirebaseBackend) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun get(ref: DocumentReference): DocumentSnapshot = ref.snapshot(server)

    fun set(ref: DocumentReference, data: Any): Transaction {
        server.checkAccess(ref.path, write = true)
        @Suppress("UNCHECKED_CAST")
        writes += ref.path to (data as Map<String, Any?>)
        return this
    }
}

class DocumentReference internal constructor(private val server: FirebaseBackend, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(server, "$path/$name")

    internal fun snapshot(server: FirebaseBackend): DocumentSnapshot {
        server.checkAccess(path, write = false)
        return DocumentSnapshot(id, server.documents[path])
    }

    fun get(): Task<DocumentSnapshot> = task(server) {
        server.checkOnline()
        snapshot(server)
    }

    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Unit> = task(server) {
        server.checkOnline()
        server.checkAccess(path, write = true)
        server.write(path, data as Map<String, Any?>)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        listen(server, path, listener) { snapshot(server) }
}

class CollectionReference internal constructor(private val server: FirebaseBackend, val path: String) {
    fun document(id: String) = DocumentReference(server, "$path/$id")

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        listen(server, path, listener) {
            server.checkAccess(path, write = false)
            QuerySnapshot(server.children(path).map { document(it.substringAfterLast('/')).snapshot(server) })
        }
}

class FirebaseFirestore private constructor(private val server: FirebaseBackend) {
    fun collection(path: String) = CollectionReference(server, path)

    /** Runs [function] against the current documents and applies its writes together. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = task(server) {
        server.checkOnline()
        val transaction = Transaction(server)
        val result = function.apply(transaction)
        transaction.writes.forEach { (path, data) -> server.write(path, data) }
        result
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseFirestore(FirebaseBackend.get())
    }
}

private fun <T> task(server: FirebaseBackend, block: () -> T): Task<T> = synchronized(server) {
    try {
        Tasks.forResult(block())
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }
}

/** Delivers [read] to [listener] now and after every change at [path]; a refused read arrives as an error. */
private fun <T> listen(server: FirebaseBackend, path: String, listener: EventListener<T>, read: () -> T): ListenerRegistration =
    synchronized(server) {
        val deliver = {
            try {
                listener.onEvent(read(), null)
            } catch (e: FirebaseFirestoreException) {
                listener.onEvent(null, e)
            }
        }
        server.listeners.getOrPut(path) { mutableListOf() } += deliver
        deliver()
        ListenerRegistration { synchronized(server) { server.listeners[path]?.remove(deliver) } }
    }
