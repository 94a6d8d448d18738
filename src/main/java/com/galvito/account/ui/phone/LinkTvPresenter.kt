package com.galvito.account.ui.phone

import com.galvito.account.LinkRepository
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Small presenter object for the Link TV flow.
 *
 * - Owns [state]
 * - Exposes intent methods only
 * - Holds no composables
 */
class LinkTvPresenter(
    private val linkRepository: LinkRepository,
    private val scope: CoroutineScope,
    initialCode: String = "",
) {

    /**
     * The initial code goes through the same normalization as edits, so state never holds an
     * unnormalized code.
     */
    private val _state = MutableStateFlow(
        LinkTvUiState(code = normalizeLinkCode(initialCode))
    )

    val state: StateFlow<LinkTvUiState> = _state.asStateFlow()

    /** Internal dispatcher keeps mutation inside the presenter. */
    private fun dispatch(event: LinkTvEvent) {
        _state.update { current -> LinkTvReducer.reduce(current, event) }
    }

    /** Intent: user edited the code field. */
    fun onCodeChanged(raw: String) = dispatch(LinkTvEvent.CodeChanged(raw))

    /** Intent: user confirmed the code. */
    fun onSubmit() {
        val code = _state.value.code
        // The length check runs on the normalized code. A short code fails locally with no
        // repository call, and isLoading is never set.
        if (code.length != 6) {
            dispatch(
                LinkTvEvent.SubmitFinished(
                    Result.failure(
                        IllegalArgumentException("Enter the 6-character code"),
                    ),
                ),
            )
            return
        }
        // Loading is marked before the claim launches, so the state shows progress for the whole
        // call.
        dispatch(LinkTvEvent.SubmitStarted)
        scope.launch {
            val result = linkRepository.claimLinkCode(code)
            // Success and failure both arrive here through the reducer, which clears isLoading.
            dispatch(LinkTvEvent.SubmitFinished(result))
        }
    }

    /** Intent: user asked to clear state. */
    fun onReset() = dispatch(LinkTvEvent.Reset)
}
