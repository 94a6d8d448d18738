package com.galvito.player

import kotlin.jvm.internal.Lambda

/**
 * The access gate's close action ends the activity through finishWithResult.
 */
internal class PlayerActivityOnCreateClose(private val activity: PlayerActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() { activity.finishWithResult() }
}
