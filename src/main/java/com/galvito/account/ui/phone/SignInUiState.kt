package com.galvito.account.ui.phone

/**
 * Defaults give an idle form; null error or info means nothing shown.
 */
data class SignInUiState(
    val mode: SignInMode = SignInMode.SignIn,
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    // True when this user is at the device limit, so the UI can show a clear message.
    val deviceLimitReached: Boolean = false,
    val info: String? = null,
)
