/*
 * Each event yields a copy of the current state: code edits are normalized and clear any earlier
 * result, submit start sets loading, submit finish clears loading and stores the mapped outcome,
 * and reset clears loading and result while keeping the entered code.
 */
package com.galvito.account.ui.phone

/**
 * Pure reducer — no coroutines, no platform calls, fully unit-testable.
 * Centralizes outcome mapping so the screen/presenter stay thin.
 */
object LinkTvReducer {
    fun reduce(current: LinkTvUiState, event: LinkTvEvent): LinkTvUiState = when (event) {
        is LinkTvEvent.CodeChanged -> current.copy(
            code = normalizeLinkCode(event.raw),
            result = LinkResult.Idle,
        )

        LinkTvEvent.SubmitStarted -> current.copy(isLoading = true, result = LinkResult.Idle)

        is LinkTvEvent.SubmitFinished -> {
            // IllegalArgumentException failures come from local validation and show their own
            // message; any other failure goes through the shared callable-error mapping for
            // claimLinkCode.
            val outcome: LinkResult = event.result.fold(
                onSuccess = { result -> LinkResult.Success(result) },
                onFailure = { error ->
                    when (error) {
                        is IllegalArgumentException -> LinkResult.Error(
                            error.message ?: "Enter the 6-character code",
                        )

                        else -> {
                            val mapped = error.toCallableErrorMessage("claimLinkCode")
                            // A ManageDevices action is kept apart as LimitReached; every other
                            // mapped error becomes a plain Error with the mapped text.
                            if (mapped.action == CallableErrorAction.ManageDevices) {
                                LinkResult.LimitReached(mapped.text)
                            } else {
                                LinkResult.Error(mapped.text)
                            }
                        }
                    }
                },
            )
            current.copy(isLoading = false, result = outcome)
        }

        LinkTvEvent.Reset -> current.copy(isLoading = false, result = LinkResult.Idle)
    }
}
