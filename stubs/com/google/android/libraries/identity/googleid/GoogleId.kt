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
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        private var autoSelectEnabled = false
        private var nonce: String? = null

        fun setServerClientId(serverClientId: String) =
            apply { this.serverClientId = serverClientId }

        fun setFilterByAuthorizedAccounts(filter: Boolean) =
            apply { filterByAuthorizedAccounts = filter }

        fun setAutoSelectEnabled(enabled: Boolean) = apply { autoSelectEnabled = enabled }
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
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
