/*
 * Suspending predicate that is true only for a Linked activation state.
 */
package com.galvito.player

import com.galvito.account.ui.tv.ActivationUiState

/** Is the activation state [ActivationUiState.Linked]? */
internal class GateLinkedCheck : suspend (ActivationUiState) -> Boolean {
    /**
     * Every other state yields false.
     */
    override suspend fun invoke(state: ActivationUiState): Boolean =
        state is ActivationUiState.Linked
}
