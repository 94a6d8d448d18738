package com.galvito.player

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [PlayerActivity.linkDifferentAccount], used from the access gate. */
internal class PlayerActivityOnCreateLinkAccount(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PlayerActivity::class.java, "linkDifferentAccount", "linkDifferentAccount()V", 0),
    () -> Unit {
    /**
     * The receiver must be a PlayerActivity, or this cast throws.
     */
    override fun invoke() {
        (receiver as PlayerActivity).linkDifferentAccount()
    }
}
