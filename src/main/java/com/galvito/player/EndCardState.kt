package com.galvito.player

/** State machine for the end-card popup. */
sealed interface EndCardState {
    /**
     * Only Showing counts as visible; Ready, Arming and the other states keep the card hidden.
     */
    val visible: Boolean
        get() = this is Showing

    object Hidden : EndCardState

    data class Showing(
        val variant: EndCardVariant,
        val countdownMs: Long?,
        val focus: Int,
        val suggestions: Int = 0,
        val suggestionFocus: Int? = null,
    ) : EndCardState {
        /**
         * Recomputed from variant on each access; an out-of-range focus makes focusedAction null
         * rather than throwing.
         */
        val actions: List<EndCardAction> get() = EndCardActions.forVariant(variant)

        /** The focused action, or `null` when focus sits on the suggestion row. */
        val focusedAction: EndCardAction?
            get() = if (suggestionFocus != null) null else actions.getOrNull(focus)
    }

    data class Leaving(
        val target: LeaveTarget,
    ) : EndCardState

    object Switching : EndCardState

    data class Ready(
        val variant: EndCardVariant,
    ) : EndCardState

    object Arming : EndCardState

    object Dismissed : EndCardState

}
