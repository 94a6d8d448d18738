package com.galvito.subtitles

/** Computes the movie hash of a URI; null when it cannot be computed. */
interface Hasher {
    /**
     * Returns the size along with the hash, so callers need not look it up separately.
     */
    fun hash(uri: String): HashResult?
}
