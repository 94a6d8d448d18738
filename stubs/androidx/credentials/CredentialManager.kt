// Stand-in for androidx.credentials with Google's ID provider (a sign-in service). There is no
// account picker: the first Google account on the device (AccountManager, type com.google) signs
// in and gets a Google ID token for it; with none, NoCredentialException as on a real device.
package androidx.credentials

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/** A credential of some [type], its fields in [data]. */
abstract class Credential(val type: String, val data: Bundle)

/** A credential of a provider's own type, such as a Google ID token. */
class CustomCredential(type: String, data: Bundle) : Credential(type, data)

/** One kind of credential a request will take. */
abstract class CredentialOption

/** The kinds of credential the app will take, in its order. */
class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    /** Collects the options in order. */
    class Builder {
        private val options = mutableListOf<CredentialOption>()

        /** Adds [option] after those already added. */
        fun addCredentialOption(option: CredentialOption) = apply { options += option }

        /** The request with the options added so far. */
        fun build() = GetCredentialRequest(options.toList())
    }
}

/** The credential the user chose. */
class GetCredentialResponse(val credential: Credential)

/** Hands out the device's credentials. */
class CredentialManager private constructor() {
    /**
     * A Google ID token for the first Google account that a Google option accepts; an option
     * that wants only authorized accounts takes those that signed in here before.
     */
    suspend fun getCredential(
        context: Context,
        request: GetCredentialRequest,
    ): GetCredentialResponse {
        val accounts = AccountManager.get(context).getAccountsByType("com.google").map { it.name }
        for (option in request.credentialOptions.filterIsInstance<GetGoogleIdOption>()) {
            val account = accounts
                .firstOrNull { !option.filterByAuthorizedAccounts || it in authorized }
                ?: continue
            authorized += account
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", option.serverClientId)
                .put("email", account)
                .put("nonce", option.nonce)
            // An unsigned JWT: header and payload, with an empty signature.
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            val token = listOf("""{"alg":"none"}""", payload.toString())
                .joinToString(".", postfix = ".") { Base64.encodeToString(it.toByteArray(), flags) }
            return GetCredentialResponse(
                CustomCredential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    Bundle().apply {
                        putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, account)
                        putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, token)
                    },
                ),
            )
        }
        throw NoCredentialException("No credentials available")
    }

    companion object {
        /** Google accounts that have already signed in to this app. */
        private val authorized = mutableSetOf<String>()

        /** The credential manager of [context]'s device. */
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}
