/*
 * Builds a resume key from a URI's first path segment plus either a season:episode pair or the
 * last segment's file name.
 */
package com.galvito.player

import java.net.URI

object ResumeKey {
    fun forUri(uri: String, seasonEpisode: SeasonEpisode? = null): String {
        // Parse failures and URIs without a path give an empty list, so the folder falls back to
        // releaseName of the whole URI.
        val path = (try { URI(uri).path } catch (e: Exception) { null })
            ?.trim('/')?.split('/')?.filter { it.isNotBlank() } ?: emptyList()
        val folder = path.firstOrNull() ?: PlaybackIntentParser.releaseName(uri)
        val file = when {
            seasonEpisode != null -> "${seasonEpisode.season}:${seasonEpisode.episode}"
            path.size > 1 -> fileName(path.last())
            else -> null
        }
        return if (file != null) "$folder/$file" else folder
    }

    fun forRequest(request: PlaybackRequest): String =
        forUri(request.uri, request.seasonEpisode)

    private fun fileName(segment: String): String? = runCatching {
        PlaybackIntentParser.releaseName(segment)
    }.getOrElse { segment.substringBeforeLast('.') }.ifBlank { null }
}
