package com.galvito.player

/**
 * Outcome of parsing a playback intent.
 */
sealed class ParseResult {
    data class Ok(val request: PlaybackRequest) : ParseResult()
    /**
     * The scheme may be null, so callers must handle a missing one.
     */
    data class UnsupportedScheme(val scheme: String?) : ParseResult()
}
