package com.galvito.account

/** Result of one poll for a pending link code. */
sealed interface LinkPoll {
    /** Not claimed yet — keep polling. */
    object Pending : LinkPoll

    /** The code expired. */
    object Expired : LinkPoll

    /** The code was claimed; here is this TV's new token. */
    data class Claimed(val customToken: String) : LinkPoll
}
