package com.galvito.player

import com.galvito.account.ui.phone.AccountActivity

/** Routes the paywall action on the access gate to the account screen. */
internal class PlayerActivityOnCreatePaywall(private val activity: PlayerActivity) : () -> Unit {
    /**
     * Same target as the sign-in action; only the "paywall" argument differs.
     */
    override fun invoke() { activity.openAccountScreen(AccountActivity.SCREEN_PAYWALL) }
}
