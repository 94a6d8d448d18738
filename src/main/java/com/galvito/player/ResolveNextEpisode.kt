package com.galvito.player

import android.util.Log
import com.galvito.stremio.StreamUrl
import com.galvito.stremio.StremioServerClient
import kotlinx.coroutines.flow.update

private suspend fun PlayerViewModel.resolveNextEpisode(stream: StreamUrl, next: NextEpisode, request: PlaybackRequest) {
    val server = StremioServerClient(baseUrl = stream.baseUrl)
    val confirmer = NextEpisodeConfirmer(server = server)
    val index = confirmer.confirm(stream.infoHash, next.file.name, next.fileIndex)
    // confirm suspends, so if another request began meanwhile, this stale result is dropped.
    if (_ui.value.request != request) return
    val nextUri = index?.let { NextEpisodeFinder.streamUrl(base = request.uri, fileIdx = it) }
    // A null index or URL shows the Finished card instead of offering an episode.
    if (nextUri == null) {
        Log.i("FFNext", "next episode '${next.file.name}' not confirmed by the server; offering none")
        armEndCard(EndCardVariant.Finished)
        return
    }
    val nextRequest = PlaybackIntentParser.fromReleaseName(
        uri = nextUri,
        releaseName = next.file.name,
        returnResult = request.returnResult,
    )
    Log.i("FFNext", "next episode: idx=$index ${next.file.name} (newSeason=${next.newSeason})")
    _ui.update { it.copy(request = nextRequest) }
    armEndCard(EndCardVariant.NextEpisode)
}
