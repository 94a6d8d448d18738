// Stand-in for Google's googleid library (a sign-in service), used with the credentials
// stand-in.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

/** Asks the credential manager for a Google ID token for [serverClientId]. */
class GetGoogleIdOption private constructor(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
    val autoSelectEnabled: Boolean,
    val nonce: String?,
) : CredentialOption() {
    /** Builds the option; by default only accounts that signed in here before. */
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        private var autoSelectEnabled = false
        private var nonce: String? = null

        /** The app's server client id, the token's audience. */
        fun setServerClientId(serverClientId: String) =
            apply { this.serverClientId = serverClientId }

        /** Whether only accounts that signed in here before may answer. */
        fun setFilterByAuthorizedAccounts(filter: Boolean) =
            apply { filterByAuthorizedAccounts = filter }

        /** Whether a single account may be picked without asking. */
        fun setAutoSelectEnabled(enabled: Boolean) = apply { autoSelectEnabled = enabled }

        /** A value the token repeats, against replay. */
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }

        /** The option as set. */
        fun build() = GetGoogleIdOption(
            serverClientId,
            filterByAuthorizedAccounts,
            autoSelectEnabled,
            nonce,
        )
    }
}

/** A Google account's ID token, read back from the credential's data. */
class GoogleIdTokenCredential private constructor(val id: String, val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val BUNDLE_KEY_ID =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        internal const val BUNDLE_KEY_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        /** Reads the credential from [data]; a missing token fails. */
        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            data.getString(BUNDLE_KEY_ID).orEmpty(),
            requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)),
        )
    }
}
