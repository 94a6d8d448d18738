package com.galvito.account

/** Sealed states the auth UI cares about. */
sealed interface AccountState {
    /** The signed-in state is not known yet. */
    object Loading : AccountState

    /** A user is signed in. */
    data class SignedIn(val uid: String, val email: String?) : AccountState

    /** No user signed in. */
    object SignedOut : AccountState
}
