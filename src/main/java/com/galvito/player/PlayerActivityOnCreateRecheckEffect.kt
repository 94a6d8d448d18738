package com.galvito.player

import kotlinx.coroutines.CoroutineScope

/**
 * The access gate's recheck effect in [PlayerActivity.onCreate]'s content: the recheck loop runs
 * while the activity is started, for as long as the effect stays in composition.
 */
internal class PlayerActivityOnCreateRecheckEffect(
    private val activity: PlayerActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.recheckGateWhileStarted()
}
