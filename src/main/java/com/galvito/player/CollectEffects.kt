package com.galvito.player

/**
 * Side-effect collector launched from [PlayerActivity.onCreate] — navigation (switch streams /
 * return a result) and the handoff to Stremio, in a launch of its own rather than inside the
 * playback tick loop.
 */
internal suspend fun PlayerActivity.collectPlayerEffects() {
    // Suspends until the effects flow completes or the calling coroutine is cancelled.
    viewModel.effects.collect(PlayerEffectCollector(this))
}
