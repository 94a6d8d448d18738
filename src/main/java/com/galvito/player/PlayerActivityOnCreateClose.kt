/*
 * Closes the player activity through finishWithResult whenever the access gate's close action is
 * invoked.
 */
package com.galvito.player


internal class PlayerActivityOnCreateClose(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() { activity.finishWithResult() }
}
