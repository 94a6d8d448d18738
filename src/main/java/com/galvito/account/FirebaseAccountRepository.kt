/*
 * Exposes Firebase Auth sign-up, sign-in, password reset and sign-out as suspend functions, and
 * publishes the signed-in user as a StateFlow. The state is driven only by an auth listener
 * registered at construction, so the sign-in methods never set it themselves. Each of those
 * methods runs through call, which turns an exception into a failed Result.
 */
package com.galvito.account

import android.app.Activity
import android.util.Log
import com.galvito.app.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.revenuecat.purchases.Purchases
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * [AccountRepository] backed by Firebase Auth (email/password,
 * Google, custom token). Signing out also logs out of RevenueCat
 * and then invokes [onSignedOut].
 */
class FirebaseAccountRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val onSignedOut: () -> Unit = {},
) : AccountRepository {

    // Stays Loading until the auth listener first reports a user or its absence.
    private val _state = MutableStateFlow<AccountState>(AccountState.Loading)
    override val state: StateFlow<AccountState> = _state.asStateFlow()

    init {
        auth.addAuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            // A user without an email, such as one signed in by custom token, still becomes
            // SignedIn, with a null email.
            _state.value = user?.let { AccountState.SignedIn(it.uid, it.email) }
                ?: AccountState.SignedOut
        }
    }

    override suspend fun signUp(email: String, password: String): Result<Unit> =
        call("signUp") { auth.createUserWithEmailAndPassword(email.trim(), password).await() }

    override suspend fun signIn(email: String, password: String): Result<Unit> =
        call("signIn") { auth.signInWithEmailAndPassword(email.trim(), password).await() }

    override suspend fun sendPasswordReset(email: String): Result<Unit> =
        call("sendPasswordReset") { auth.sendPasswordResetEmail(email.trim()).await() }

    override suspend fun signInWithGoogle(activity: Activity): Result<Unit> =
        call("signInWithGoogle") {
            // getOrThrow turns a failed token request into an exception, which call catches, so
            // signInWithCredential is skipped.
            val idToken = GoogleIdTokens.request(
                activity,
                activity.getString(R.string.default_web_client_id),
            ).getOrThrow()
            auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
        }

    override suspend fun signInWithCustomToken(token: String): Result<Unit> =
        call("signInWithCustomToken") { auth.signInWithCustomToken(token).await() }

    override suspend fun signOut() {
        auth.signOut()
        // This avoids touching sharedInstance when RevenueCat was never configured. A logOut
        // failure is only logged, so onSignedOut still runs.
        if (RevenueCatClient.enabled && Purchases.isConfigured) {
            runCatching { Purchases.sharedInstance.logOut() }
                .onFailure { Log.w(TAG, "RevenueCat logOut failed", it) }
        }
        onSignedOut()
    }

    // Runs block, logging any exception and returning it as a failed Result.
    private suspend fun call(name: String, block: suspend () -> Unit): Result<Unit> =
        try {
            block()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "$name failed", e)
            Result.failure(e)
        }

    private companion object {
        const val TAG = "FFAccount"
    }
}
