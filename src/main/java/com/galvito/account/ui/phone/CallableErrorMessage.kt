package com.galvito.account.ui.phone

/**
 * User-facing error copy for a failed callable, optionally carrying an [action] the screen
 * can offer (see [CallableErrorAction]).
 */
data class CallableErrorMessage(
    val text: String,
    val action: CallableErrorAction = CallableErrorAction.None,
)
