package com.galvito.update

/** Presentation rules for the update prompt. */
object UpdatePrompt {

    /**
     * Whether the user may dismiss the update prompt.
     *
     * [UpdateDecision.Optional] is dismissible; [UpdateDecision.Required] is not.
     */
    fun canDismiss(decision: UpdateDecision): Boolean = decision.isDismissible()
}
