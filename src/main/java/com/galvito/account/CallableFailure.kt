package com.galvito.account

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
