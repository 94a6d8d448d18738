package com.galvito.player

/** Bound reference to [PlayerActivity.linkDifferentAccount], used from the access gate. */
internal class PlayerActivityOnCreateLinkAccount(
    private val activity: PlayerActivity,
) : () -> Unit {
    /**
     * Each invocation starts leaving the household on the activity given at construction.
     */
    override fun invoke() {
        activity.linkDifferentAccount()
    }
}
