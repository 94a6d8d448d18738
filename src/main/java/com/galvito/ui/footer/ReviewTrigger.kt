package com.galvito.ui.footer

/** When to ask quietly for a rating: once, after a few finished watch sessions. */
object ReviewTrigger {
    const val SESSIONS_BEFORE_ASKING = 3

    /** Whether to ask now: not asked before, and enough sessions finished. */
    fun shouldAsk(completedSessions: Int, reviewRequested: Boolean): Boolean =
        !reviewRequested && completedSessions >= SESSIONS_BEFORE_ASKING
}
