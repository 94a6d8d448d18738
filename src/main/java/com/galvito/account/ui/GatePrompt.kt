package com.galvito.account.ui

import com.galvito.account.AccessGate
import com.galvito.account.GateDecision

/**
 * What the gate should be telling the person, and what they can do about it.
 *
 * Derived from the gate decision and the kind of device, because the same
 * decision reads differently on a phone than on a TV.
 */
object GatePrompt {

    enum class Action { CheckAgain, SignIn, SwitchAccount, Subscribe, BackToStremio, LinkDifferentAccount }

    /** Label for the "check again" action. */
    const val CHECK_AGAIN = "Check again"

    data class Prompt(
        val title: String,
        val body: String,
        val actions: List<Action>,
        /** Show the link code. */
        val linkCode: Boolean = false,
        /** An extra line that should not drown the main instruction. */
        val notice: String? = null,
        /** Offer [CHECK_AGAIN] at all. */
        val rechecks: Boolean = false,
    )

    /**
     * @param isTouchDevice true on the phone app, false on the TV app. The TV
     *   never asks anyone to sign in: it is linked with a code.
     */
    fun forDecision(decision: GateDecision, isTouchDevice: Boolean): Prompt? = when (decision) {
        /**
         * Null means no prompt: nothing is shown while the check runs or once access is allowed.
         */
        GateDecision.Checking, GateDecision.Allowed -> null

        is GateDecision.BlockedNoEntitlement ->
            notActive(decision, isTouchDevice = isTouchDevice)

        GateDecision.BlockedSignedOut ->
            if (isTouchDevice) {
                Prompt(
                    title = "FamilyFilter is not active",
                    body = "Sign in to the household account to watch with filtering.",
                    actions = listOf(Action.SignIn, Action.Subscribe, Action.BackToStremio),
                )
            } else {
                // The TV offers no actions here, and the link code is the only way forward.
                Prompt(
                    title = "Activate GalviTo",
                    body = "",
                    actions = emptyList(),
                    linkCode = true,
                )
            }

        GateDecision.BlockedDeviceRemoved ->
            if (isTouchDevice) {
                Prompt(
                    title = "FamilyFilter is not active",
                    body = "This device was removed from your household. " +
                        "Sign in again to keep watching.",
                    actions = listOf(Action.SignIn, Action.Subscribe, Action.BackToStremio),
                )
            } else {
                // This is the same link screen as signed out. The removal goes in notice so it
                // stays below the main link instruction.
                Prompt(
                    title = "Activate GalviTo",
                    body = "",
                    actions = emptyList(),
                    linkCode = true,
                    notice = "This TV was removed from your household. " +
                        "Link it again to keep watching.",
                )
            }
    }

    /**
     * Only this prompt sets rechecks, so Check again is offered only when the block is about the
     * subscription.
     */
    private fun notActive(decision: GateDecision.BlockedNoEntitlement, isTouchDevice: Boolean): Prompt {
        // "We could not check" and "we checked and you are not active" lead
        // to different advice, so they must not read identically.
        val couldNotCheck = decision.reason == AccessGate.REASON_UNCHECKED
        // Shared by phone and TV, so a failed check reads the same on both.
        val couldNotCheckTitle = "Could not check the subscription"

        return if (isTouchDevice) {
            Prompt(
                title = when {
                    couldNotCheck -> couldNotCheckTitle
                    else -> "FamilyFilter is not active"
                },
                body = when {
                    couldNotCheck -> "Check your internet connection, then tap Check again."
                    else -> "Subscribe, or restore a purchase you already made. " +
                        "Then tap Check again."
                },
                actions = listOf(
                    Action.Subscribe,
                    Action.CheckAgain,
                    Action.SwitchAccount,
                    Action.BackToStremio,
                ),
                rechecks = true,
            )
        } else {
            // The TV list has no Subscribe or SwitchAccount, because the body sends the purchase
            // to the managing phone.
            Prompt(
                title = when {
                    couldNotCheck -> couldNotCheckTitle
                    else -> "GalviTo is not active"
                },
                body = when {
                    couldNotCheck -> "Check this TV's internet connection, then press Check again."
                    else -> "On the phone that manages this account, subscribe or restore " +
                        "your purchase in GalviTo. Then press Check again."
                },
                actions = listOf(
                    Action.CheckAgain,
                    Action.BackToStremio,
                    Action.LinkDifferentAccount,
                ),
                rechecks = true,
            )
        }
    }
}
