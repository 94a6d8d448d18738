package com.galvito.player

/**
 * The end card as a plain function of (state, event) -> (state, effects).
 */
object EndCardReducer {

    /** Applies [event] to [state] and returns the new state with any effects to run. */
    fun reduce(state: EndCardState, event: EndCardEvent): EndCardResult = when (event) {
        // Only Hidden arms; a repeated PreRoll, or one after the card is ready or showing, changes
        // nothing.
        EndCardEvent.PreRoll ->
            if (state == EndCardState.Hidden) EndCardResult(EndCardState.Arming)
            else EndCardResult(state)

        is EndCardEvent.Ended ->
            if (state == EndCardState.Hidden || state == EndCardState.Arming) {
                // No pre-roll was completed: fall back to the finished card.
                EndCardResult(showing(EndCardVariant.Finished, event))
            } else if (state is EndCardState.Ready) {
                // The pre-rolled card now shows with its own variant.
                EndCardResult(showing(state.variant, event))
            } else {
                // Every other state ignores Ended, so a repeated Ended never restarts a showing
                // card's countdown or focus.
                EndCardResult(state)
            }

        is EndCardEvent.Armed -> when {
            // Armed may arrive without a PreRoll: Hidden goes straight to Ready.
            state == EndCardState.Hidden || state == EndCardState.Arming ->
                EndCardResult(EndCardState.Ready(event.variant))

            state is EndCardState.Ready ->
                // A later arming replaces the variant that was ready.
                EndCardResult(EndCardState.Ready(event.variant))

            else -> EndCardResult(state)
        }

        is EndCardEvent.Tick -> tick(state, event.elapsedMs)

        // Up and Down always stop the countdown on a showing card; Left and Right stop it only
        // inside the rail.
        EndCardEvent.Up -> move(state, -1)
        EndCardEvent.Down -> move(state, +1)
        EndCardEvent.Left -> moveInRow(state, -1)
        EndCardEvent.Right -> moveInRow(state, +1)

        EndCardEvent.Select -> select(state)

        // Before the card shows, Cancel is ignored, so an armed card still shows when the
        // programme ends.
        EndCardEvent.Cancel -> when (state) {
            is EndCardState.Showing -> EndCardResult(EndCardState.Dismissed)
            else -> EndCardResult(state)
        }

        is EndCardEvent.Switched ->
            // Another programme started: the card is dropped.
            EndCardResult(EndCardState.Hidden)
    }

    // ---- Ended --------------------------------------------------------------------

    private fun showing(variant: EndCardVariant, event: EndCardEvent.Ended) =
        EndCardState.Showing(
            variant = variant,
            countdownMs = countdown(variant, event.countdownMs),
            focus = 0,
            // Only the finished card carries a suggestions rail.
            suggestions = if (variant == EndCardVariant.Finished) event.suggestions else 0,
        )

    /**
     * A zero or negative countdown becomes null, so the card waits instead of acting on its first
     * tick.
     */
    private fun countdown(variant: EndCardVariant, countdownMs: Long?): Long? = when (variant) {
        // The rescue variants never count down.
        EndCardVariant.SubtitlesMissing, EndCardVariant.NextEpisodeInStremio -> null
        else -> countdownMs?.takeIf { it > 0 }
    }

    // ---- Tick ---------------------------------------------------------------------

    private fun tick(state: EndCardState, elapsedMs: Long): EndCardResult {
        // Ticks do nothing unless a card is showing with a countdown.
        val showing = state as? EndCardState.Showing ?: return EndCardResult(state)
        val remaining = showing.countdownMs ?: return EndCardResult(state)
        val next = remaining - elapsedMs

        // With 10_000 left, a 4_000 tick leaves 6_000; a 12_000 tick reaches -2_000 and acts now.
        if (next > 0) return EndCardResult(showing.copy(countdownMs = next))

        return when (showing.variant) {
            EndCardVariant.SubtitlesMissing, EndCardVariant.NextEpisodeInStremio ->
                // The countdown ends without acting; the card stays.
                EndCardResult(showing.copy(countdownMs = null))

            EndCardVariant.NextEpisode -> EndCardResult(
                EndCardState.Switching,
                listOf(EndCardEffect.SWITCH_TO_NEXT),
            )

            // A timed exit emits FINISH_WITH_RESULT_AUTOMATICALLY, not the FINISH_WITH_RESULT that
            // selecting BACK_TO_STREMIO emits.
            EndCardVariant.Finished -> EndCardResult(
                EndCardState.Leaving(LeaveTarget.FINISH_WITH_RESULT),
                listOf(EndCardEffect.FINISH_WITH_RESULT_AUTOMATICALLY),
            )
        }
    }

    // ---- Focus --------------------------------------------------------------------

    private fun move(state: EndCardState, delta: Int): EndCardResult {
        val showing = state as? EndCardState.Showing ?: return EndCardResult(state)

        // Any directional press stops the countdown.
        val cleared = showing.copy(countdownMs = null)

        val inRail = showing.suggestionFocus != null
        // With three actions, focus 2 and 4 suggestions, Down enters the rail at column 0; with
        // focus 0, Up stays at 0.
        val moved = when {
            // Up leaves the rail; the button focus is kept.
            delta < 0 && inRail -> cleared.copy(suggestionFocus = null)

            // Down inside the rail does nothing.
            inRail -> cleared

            // Down off the bottom button enters the rail, when there is one.
            !inRail && delta > 0 && showing.suggestions > 0 &&
                showing.focus == showing.actions.lastIndex ->
                cleared.copy(suggestionFocus = 0)

            else -> cleared.copy(
                focus = (showing.focus + delta).coerceIn(0, showing.actions.lastIndex),
            )
        }
        return EndCardResult(moved)
    }

    private fun moveInRow(state: EndCardState, delta: Int): EndCardResult {
        val showing = state as? EndCardState.Showing ?: return EndCardResult(state)
        val column = showing.suggestionFocus ?: return EndCardResult(showing) // not in the rail
        // The column is clamped to the rail: with 4 suggestions, Right from column 3 stays at 3.
        return EndCardResult(
            showing.copy(
                countdownMs = null,
                suggestionFocus = (column + delta).coerceIn(0, showing.suggestions - 1),
            ),
        )
    }

    // ---- Select -------------------------------------------------------------------

    private fun select(state: EndCardState): EndCardResult {
        val showing = state as? EndCardState.Showing ?: return EndCardResult(state)
        // Select leaves the countdown running when nothing is focused.
        return when (showing.focusedAction) {
            // No focused action: the card stays as it is.
            null -> EndCardResult(showing)

            EndCardAction.PLAY_NEXT -> EndCardResult(
                EndCardState.Switching,
                listOf(EndCardEffect.SWITCH_TO_NEXT),
            )

            // Declining auto-play closes the card instead of playing on.
            EndCardAction.DONT_AUTO_PLAY -> EndCardResult(
                EndCardState.Dismissed,
                listOf(EndCardEffect.DISABLE_AUTO_PLAY),
            )

            EndCardAction.OPEN_NEXT_IN_STREMIO -> EndCardResult(
                EndCardState.Leaving(LeaveTarget.OPEN_IN_STREMIO),
                listOf(EndCardEffect.OPEN_NEXT_IN_STREMIO),
            )

            EndCardAction.BACK_TO_STREMIO -> EndCardResult(
                EndCardState.Leaving(LeaveTarget.FINISH_WITH_RESULT),
                listOf(EndCardEffect.FINISH_WITH_RESULT),
            )
        }
    }
}
