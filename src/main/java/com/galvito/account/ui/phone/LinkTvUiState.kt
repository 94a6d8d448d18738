package com.galvito.account.ui.phone

/**
 * Small, self-contained presenter state for the Link TV flow.
 */
data class LinkTvUiState(
    val code: String = "",
    val isLoading: Boolean = false,
    val result: LinkResult = LinkResult.Idle,
)
