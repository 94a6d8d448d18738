// Stand-in for Firebase Cloud Functions: callables run in the in-process FirebaseBackend as the
// signed-in user of this app instance.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend

/** A failed callable, with its status code. */
class FirebaseFunctionsException(
    message: String,
    val code: Code,
    val details: Any?,
) : Exception(message) {
    /** The callable status codes. */
    enum class Code {
        OK,
        CANCELLED,
        UNKNOWN,
        INVALID_ARGUMENT,
        DEADLINE_EXCEEDED,
        NOT_FOUND,
        ALREADY_EXISTS,
        PERMISSION_DENIED,
        RESOURCE_EXHAUSTED,
        FAILED_PRECONDITION,
        ABORTED,
        OUT_OF_RANGE,
        UNIMPLEMENTED,
        INTERNAL,
        UNAVAILABLE,
        DATA_LOSS,
        UNAUTHENTICATED,
    }
}

/** What a callable returned. */
class HttpsCallableResult internal constructor(val data: Any?)

/** One callable of one region. */
class HttpsCallableReference internal constructor(
    private val region: String,
    private val name: String,
) {
    /** Runs the callable with [data]; the task is complete when it returns. */
    fun call(data: Any?): Task<HttpsCallableResult> {
        val server = FirebaseBackend.get()
        return synchronized(server) {
            try {
                Tasks.forResult(HttpsCallableResult(server.call(region, name, data)))
            } catch (e: FirebaseFunctionsException) {
                Tasks.forException(e)
            }
        }
    }
}

/** The callables of one region. */
class FirebaseFunctions private constructor(private val region: String) {
    /** The callable [name] of this region. */
    fun getHttpsCallable(name: String): HttpsCallableReference =
        HttpsCallableReference(region, name)

    companion object {
        /** The callables of [region]. */
        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = FirebaseFunctions(region)
    }
}
