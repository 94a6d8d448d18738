package com.galvito.player

import kotlin.jvm.internal.Lambda

/** Routes the "sign in" action on the access gate to the account screen. */
internal class PlayerActivityOnCreateSignIn(private val activity: PlayerActivity) : Lambda<Unit>(0), () -> Unit {
    /**
     * Same target as the paywall action; only the "signin" argument differs.
     */
    override fun invoke() { activity.openAccountScreen("signin") }
}
