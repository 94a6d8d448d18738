/*
 * Stands in for AccountRepository by keeping AccountState in one MutableStateFlow. Sign-up and
 * every sign-in call overwrite it with SignedIn, and signOut resets it. Each Result is a success
 * returned at once, and credentials are never checked.
 */
package com.galvito.account.ui.phone

import android.app.Activity
import com.galvito.account.AccountRepository
import com.galvito.account.AccountState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory fake account repository. */
class FakeAccountRepository(
    initial: AccountState = AccountState.SignedOut,
) : AccountRepository {
    private val _state = MutableStateFlow<AccountState>(initial)
    override val state: StateFlow<AccountState> = _state.asStateFlow()

    override suspend fun signUp(email: String, password: String): Result<Unit> {
        // The fake id comes from the email's hashCode, so the same email always gets the same id;
        // the password is ignored.
        _state.value = AccountState.SignedIn("fake-${email.hashCode()}", email)
        return Result.success(Unit)
    }

    override suspend fun signIn(email: String, password: String): Result<Unit> {
        _state.value = AccountState.SignedIn("fake-${email.hashCode()}", email)
        return Result.success(Unit)
    }

    override suspend fun sendPasswordReset(email: String): Result<Unit> =
        Result.success(Unit)

    override suspend fun signInWithGoogle(activity: Activity): Result<Unit> {
        // Gives a fixed identity whatever activity is passed.
        _state.value = AccountState.SignedIn("fake-google", "parent@example.com")
        return Result.success(Unit)
    }

    override suspend fun signInWithCustomToken(token: String): Result<Unit> {
        // The token is ignored, and the signed-in state carries null as its second value.
        _state.value = AccountState.SignedIn("fake-linked-tv", null)
        return Result.success(Unit)
    }

    override suspend fun signOut() {
        _state.value = AccountState.SignedOut
    }
}
