package com.galvito.player

import kotlin.jvm.internal.Lambda

/** Routes the paywall action on the access gate to the account screen. */
internal class PlayerActivityOnCreatePaywall(private val activity: PlayerActivity) : Lambda<Unit>(0), () -> Unit {
    /**
     * Same target as the sign-in action; only the "paywall" argument differs.
     */
    override fun invoke() { activity.openAccountScreen("paywall") }
}
