package com.galvito.account

import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException

/**
 * Typed failure of a callable function, keeping the raw error code.
 */
sealed interface CallableFailure {
    /**
     * For a functions error this is the code name; otherwise the exception type's simple name,
     * which can be null.
     */
    val rawCode: String?

    // UNAUTHENTICATED
    data class NotSignedIn(override val rawCode: String?) : CallableFailure

    // RESOURCE_EXHAUSTED
    data class DeviceLimitReached(override val rawCode: String?) : CallableFailure

    // NOT_FOUND or DEADLINE_EXCEEDED
    data class CodeExpiredOrUsed(override val rawCode: String?) : CallableFailure

    // Any other code, or a failure that is not a FirebaseFunctionsException
    data class Unreachable(override val rawCode: String?) : CallableFailure
}

/**
 * Maps a callable-function error to a [CallableFailure].
 */
internal fun Throwable.toCallableFailure(): CallableFailure {
    // Only a FirebaseFunctionsException carries a code; any other throwable returns Unreachable
    // early.
    val code = (this as? FirebaseFunctionsException)?.code
        // Not a functions error: report the exception type instead of a code
        ?: return CallableFailure.Unreachable(if (this is IOException) "IOException" else this::class.simpleName)
    return when (code) {
        FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED ->
            CallableFailure.DeviceLimitReached(code.name)

        FirebaseFunctionsException.Code.UNAUTHENTICATED ->
            CallableFailure.NotSignedIn(code.name)

        // NOT_FOUND and DEADLINE_EXCEEDED both map to CodeExpiredOrUsed; only rawCode tells them
        // apart.
        FirebaseFunctionsException.Code.NOT_FOUND,
        FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
        ->
            CallableFailure.CodeExpiredOrUsed(code.name)

        else -> CallableFailure.Unreachable(code.name)
    }
}
