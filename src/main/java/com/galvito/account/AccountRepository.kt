package com.galvito.account

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * Account auth surface. Keeps UI code independent of the sign-in provider specifics.
 */
interface AccountRepository {
    /**
     * A StateFlow always has a current value, so collectors immediately see one of the three
     * states.
     */
    val state: StateFlow<AccountState>

    /**
     * Failures come back as a failed Result rather than through the caller.
     */
    suspend fun signInWithGoogle(activity: Activity): Result<Unit>

    /**
     * Sign in using a Firebase Custom Token.
     */
    suspend fun signInWithCustomToken(token: String): Result<Unit>

    suspend fun signUp(email: String, password: String): Result<Unit>

    suspend fun signIn(email: String, password: String): Result<Unit>

    suspend fun sendPasswordReset(email: String): Result<Unit>

    suspend fun signOut()
}
