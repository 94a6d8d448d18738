// Stand-in for Cloud Firestore: documents live in the in-process FirebaseBackend under its
// security rules; snapshot listeners get the current state when added and again on every change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend
import com.google.firebase.Timestamp

/** A refused or failed Firestore call. */
class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /** Offline, or refused by the rules. */
    enum class Code { UNAVAILABLE, PERMISSION_DENIED }
}

/** Hears of a document's or a collection's state, or of why it can't be read. */
fun interface EventListener<T> {
    /** Either [value] or [error] is set. */
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Stops a snapshot listener. */
fun interface ListenerRegistration {
    /** Stops the listener. */
    fun remove()
}

/** Values that the server fills in. */
object FieldValue {
    /** The server's time when the write lands. */
    fun serverTimestamp(): Any = FirebaseBackend.SERVER_TIMESTAMP
}

/** Where a snapshot came from; here always the server. */
class SnapshotMetadata internal constructor(val isFromCache: Boolean)

/** A document as read; [data] is null when it doesn't exist. */
class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    val metadata = SnapshotMetadata(isFromCache = false)

    /** Whether the document exists. */
    fun exists(): Boolean = data != null

    /** The [field] if it is a string, else null. */
    fun getString(field: String): String? = data?.get(field) as? String

    /** The [field] if it is a Boolean, else null. */
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean

    /** The [field] if it is a timestamp, else null. */
    fun getTimestamp(field: String): Timestamp? = data?.get(field) as? Timestamp
}

/** A collection's documents as read. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** Reads and writes that land together; the writes wait until the function returns. */
class Transaction internal constructor(private val server: FirebaseBackend) {
    /** The work of a transaction. */
    fun interface Function<TResult> {
        /** Reads and queues writes through [transaction]; returns the result. */
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<Pair<String, Map<String, Any?>>>()

    /** Reads [ref] as it is now. */
    fun get(ref: DocumentReference): DocumentSnapshot = ref.snapshot(server)

    /** Queues a write of [ref], checked against the rules at once. */
    fun set(ref: DocumentReference, data: Any): Transaction {
        server.checkAccess(ref.path, write = true)
        @Suppress("UNCHECKED_CAST")
        writes += ref.path to (data as Map<String, Any?>)
        return this
    }
}

/** One document's place. */
class DocumentReference internal constructor(
    private val server: FirebaseBackend,
    val path: String,
) {
    val id: String get() = path.substringAfterLast('/')

    /** A collection under this document. */
    fun collection(name: String) = CollectionReference(server, "$path/$name")

    /** Reads the document, if the rules let the signed-in user. */
    internal fun snapshot(server: FirebaseBackend): DocumentSnapshot {
        server.checkAccess(path, write = false)
        return DocumentSnapshot(id, server.documents[path])
    }

    /** Reads the document from the server. */
    fun get(): Task<DocumentSnapshot> = task(server) {
        server.checkOnline()
        snapshot(server)
    }

    /** Writes the whole document. */
    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Unit> = task(server) {
        server.checkOnline()
        server.checkAccess(path, write = true)
        server.write(path, data as Map<String, Any?>)
    }

    /** Hears of the document now and on every change. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        listen(server, path, listener) { snapshot(server) }
}

/** One collection's place. */
class CollectionReference internal constructor(
    private val server: FirebaseBackend,
    val path: String,
) {
    /** A document in this collection. */
    fun document(id: String) = DocumentReference(server, "$path/$id")

    /** Hears of the collection's documents now and on every change to one of them. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        listen(server, path, listener) {
            server.checkAccess(path, write = false)
            QuerySnapshot(
                server.children(path).map { document(it.substringAfterLast('/')).snapshot(server) },
            )
        }
}

/** The database of the running Application's backend. */
class FirebaseFirestore private constructor(private val server: FirebaseBackend) {
    /** The collection at [path]. */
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
        /** The database of the running Application's backend. */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseFirestore(FirebaseBackend.get())
    }
}

/** Runs [block] against the server; a refusal fails the task. The task is complete on return. */
private fun <T> task(server: FirebaseBackend, block: () -> T): Task<T> = synchronized(server) {
    try {
        Tasks.forResult(block())
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }
}

/**
 * Delivers [read] to [listener] now and after every change at [path]; a refused read arrives as
 * an error.
 */
private fun <T> listen(
    server: FirebaseBackend,
    path: String,
    listener: EventListener<T>,
    read: () -> T,
): ListenerRegistration =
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
