package com.galvito.player

import com.galvito.account.ui.phone.AccountActivity

/** Routes the "sign in" action on the access gate to the account screen. */
internal class PlayerActivityOnCreateSignIn(private val activity: PlayerActivity) : () -> Unit {
    /**
     * Same target as the paywall action; only the "signin" argument differs.
     */
    override fun invoke() { activity.openAccountScreen(AccountActivity.SCREEN_SIGNIN) }
}
