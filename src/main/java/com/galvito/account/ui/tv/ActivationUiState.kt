package com.galvito.account.ui.tv

/** What the activation screen shows; [ActivationController] moves between these. */
sealed interface ActivationUiState {
    /** A code is being requested. */
    object Creating : ActivationUiState

    /** A code is on screen until [expiresAt]; [remainingMs] drives the countdown. */
    data class Waiting(
        val code: String,
        val expiresAt: Long,
        val remainingMs: Long,
    ) : ActivationUiState

    /** Something went wrong; the controller retries by itself. */
    data class Failed(val message: String) : ActivationUiState

    /** The code was claimed and this TV is signed in. */
    object Linked : ActivationUiState
}
