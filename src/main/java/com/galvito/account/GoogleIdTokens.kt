package com.galvito.account

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException

/**
 * Obtains a Google ID token on the TV through Credential Manager.
 *
 * The first pass is restricted to accounts that have already authorized this app.
 * Only when that pass reports no credential is a second pass made over all the
 * device's accounts.
 */
object GoogleIdTokens {
    private const val TAG = "FFAccount"
    private const val NONCE_BYTES = 32

    /** Runs the sign-in flow and maps its outcome to a Result, success meaning a token. */
    suspend fun request(
        activity: Activity,
        serverClientId: String,
    ): Result<String> {
        val credentialManager = CredentialManager.create(activity)
        // One nonce is shared by both passes.
        val nonce = newNonce()
        // The first pass keeps to accounts that already authorized this app; a second pass over
        // all accounts runs only when this one finds no credential.
        val filtered = attempt(credentialManager, activity, serverClientId, nonce, true)
        if (filtered.isSuccess) return filtered
        // Cancellation and every other failure except NoCredentialException end here with no
        // second pass.
        if (!shouldRetryWithAllAccounts(filtered.exceptionOrNull())) return filtered
        val relaxed = attempt(credentialManager, activity, serverClientId, nonce, false)
        // If the second pass also fails, the first pass's failure is returned, not the second's.
        return if (relaxed.isSuccess) relaxed else filtered
    }

    /**
     * Only `NoCredentialException` triggers the second, all-accounts pass.
     * Every other failure, including user cancellation, ends the sequence.
     */
    fun shouldRetryWithAllAccounts(failure: Throwable?): Boolean = failure is NoCredentialException

    private suspend fun attempt(
        credentialManager: CredentialManager,
        activity: Activity,
        serverClientId: String,
        nonce: String,
        filterByAuthorizedAccounts: Boolean,
    ): Result<String> {
        return try {
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                .setAutoSelectEnabled(false)
                .setNonce(nonce)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val result = credentialManager.getCredential(activity, request)
            val credential = result.credential
            // Any other credential type, or a custom credential of a different type, becomes a
            // failure instead of a token.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.success(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.failure(IllegalStateException("Google sign-in returned an unexpected credential"))
            }
        } catch (e: CancellationException) {
            // The calling coroutine was cancelled: that propagates, it is no sign-in failure.
            throw e
        } catch (e: GetCredentialCancellationException) {
            Log.d(TAG, "google sign-in cancelled by the user")
            Result.failure(e)
        } catch (e: GetCredentialException) {
            Log.w(TAG, "google id (filtered=$filterByAuthorizedAccounts) failed", e)
            Result.failure(e)
        } catch (e: Exception) {
            // Any other failure is logged and returned instead of crashing.
            Log.w(TAG, "google id (filtered=$filterByAuthorizedAccounts) failed", e)
            // An exception thrown while building the request or parsing the token data also ends
            // up here.
            Result.failure(e)
        }
    }

    /** 64 hex characters: the SHA-256 digest of random bytes. */
    fun newNonce(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(NONCE_BYTES)
        random.nextBytes(bytes)
        // 32 random bytes give a 32-byte digest, written as 64 lowercase hex characters, two per
        // byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
