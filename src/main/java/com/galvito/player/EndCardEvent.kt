package com.galvito.player

/**
 * Sealed: all events are declared here, so a when expression over them needs no else branch.
 */
sealed interface EndCardEvent {
    /** The end card was armed with the given [variant]. */
    data class Armed(val variant: EndCardVariant) : EndCardEvent

    object Cancel : EndCardEvent
    object Down : EndCardEvent

    /** Playback ended; carries the optional countdown and the number of suggestions. */
    data class Ended(val countdownMs: Long?, val suggestions: Int = 0) : EndCardEvent

    object Left : EndCardEvent
    object PreRoll : EndCardEvent
    object Right : EndCardEvent
    object Select : EndCardEvent
    object Switched : EndCardEvent

    /** A periodic tick carrying the elapsed time. */
    data class Tick(val elapsedMs: Long) : EndCardEvent

    object Up : EndCardEvent
}
