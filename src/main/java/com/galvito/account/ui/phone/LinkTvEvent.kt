package com.galvito.account.ui.phone

/** Events of the Link TV flow. */
sealed interface LinkTvEvent {
    data class CodeChanged(val raw: String) : LinkTvEvent
    object SubmitStarted : LinkTvEvent
    /**
     * Carries claimLinkCode's Result: the device name, or the failure.
     */
    data class SubmitFinished(val result: Result<String>) : LinkTvEvent
    object Reset : LinkTvEvent
}
