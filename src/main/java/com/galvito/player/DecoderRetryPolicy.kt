package com.galvito.player

/**
 * Whether a decoder failure earns one more playback attempt.
 *
 * The error codes are passed as plain ints so the policy stays free of Media3.
 */
object DecoderRetryPolicy {
    // Media3 PlaybackException decoder error codes that are worth a single retry.
    private val RETRYABLE_CODES: Set<Int> = setOf(4003, 4001, 4005)

    /**
     * At most one retry: once alreadyRetried is true, no error code qualifies.
     */
    fun shouldRetry(errorCode: Int, alreadyRetried: Boolean): Boolean =
        !alreadyRetried && errorCode in RETRYABLE_CODES
}
