package com.galvito.account

/**
 * Subscription state of the account.
 */
sealed interface Entitlement {
    /**
     * Subscription is active.
     */
    data class Active(val expiresAt: Long?, val deviceLimit: Int, val source: String, val isTrial: Boolean = false) : Entitlement

    /**
     * No usable subscription, with the reason why.
     */
    data class Inactive(val reason: String) : Entitlement

    /**
     * State not known yet.
     */
    object Unknown : Entitlement
}
