package com.galvito.household

/**
 * Missing and Invalid stay separate so only a server-reported Missing triggers migration.
 */
sealed interface RemoteDoc {
    /** True if the snapshot came from the server; false for a cache-replayed snapshot. */
    val fromServer: Boolean

    data class Present(val settings: HouseholdSettings, override val fromServer: Boolean) : RemoteDoc
    /** No document. */
    data class Missing(override val fromServer: Boolean) : RemoteDoc
    /** Document could not be used, e.g. its required fields were malformed. */
    data class Invalid(override val fromServer: Boolean) : RemoteDoc
}
