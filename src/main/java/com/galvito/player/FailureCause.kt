package com.galvito.player

/** Unwrap one level of error wrapping: returns the error's cause. */
internal object FailureCause : (Throwable) -> Throwable? {
    /**
     * Returns null when the error has no cause; unwraps one level only.
     */
    override fun invoke(error: Throwable): Throwable? = error.cause
}
