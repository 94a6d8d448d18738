package com.galvito.player

import android.util.Log
import com.galvito.stremio.StreamUrl
import com.galvito.stremio.StremioServerClient

/**
 * The request that plays this next episode from the same stream, once the streaming server
 * confirms which file index serves it; null when it cannot be confirmed. The playing item is
 * left as it is: the caller offers the result as the next request.
 */
internal suspend fun NextEpisode.toRequest(
    stream: StreamUrl,
    request: PlaybackRequest,
): PlaybackRequest? {
    val server = StremioServerClient(baseUrl = stream.baseUrl)
    val confirmer = NextEpisodeConfirmer(client = server)
    val index = confirmer.confirm(stream.infoHash, file.name, fileIndex)
    val nextUri = index?.let {
        NextEpisodeFinder.streamUrl(currentUri = request.uri, fileIndex = it)
    }
    // A null index or URL offers no episode.
    if (nextUri == null) {
        Log.i("FFNext", "next episode '${file.name}' not confirmed by the server; offering none")
        return null
    }
    val nextRequest = PlaybackIntentParser.fromReleaseName(
        uri = nextUri,
        releaseName = file.name,
        returnResult = request.returnResult,
    )
    Log.i("FFNext", "next episode: idx=$index ${file.name} (newSeason=$newSeason)")
    return nextRequest
}
