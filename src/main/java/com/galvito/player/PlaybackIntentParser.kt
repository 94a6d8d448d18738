package com.galvito.player

import java.net.URLDecoder

/** Outcome of turning an incoming playback intent into a request. */
sealed class ParseResult {
  /** The intent uri is missing or not a scheme we can play. */
  data class UnsupportedScheme(val scheme: String?) : ParseResult()

  /** The intent carried enough information to play. */
  data class Ok(val request: PlaybackRequest) : ParseResult()
}

/** Parses playback intents and release names into [PlaybackRequest]s. Pure and Android-free. */
object PlaybackIntentParser {

  /** URI schemes we are willing to play. */
  val SUPPORTED_SCHEMES = setOf("http", "https", "content", "file")

  /**
   * Keys are tried in order, and the first non-blank string wins. If none has one, the title falls
   * back to the release name from the uri.
   */
  private val TITLE_KEYS = listOf("title", "android.intent.extra.TITLE")
  private val POSITION_KEYS = listOf("startfrom", "position")

  /**
   * Schemes are lowercased after matching, so "HTTPS:" is accepted. A uri with no scheme yields
   * UnsupportedScheme(null).
   */
  private val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):")

  private val SXXEYY = Regex("S(\\d{1,2})[.\\s]?E(\\d{1,3})", RegexOption.IGNORE_CASE)
  private val SEASON_EPISODE_WORDS =
      Regex("Season\\s*(\\d{1,2})\\s*,?\\s*Episode\\s*(\\d{1,3})", RegexOption.IGNORE_CASE)
  /**
   * The episode needs two or three digits, so "1x2" is not a marker. The word boundaries keep
   * resolutions like "1920x1080" out.
   */
  private val NXMM = Regex("\\b(\\d{1,2})x(\\d{2,3})\\b", RegexOption.IGNORE_CASE)
  private val SEASON_EPISODE_PATTERNS = listOf(SXXEYY, SEASON_EPISODE_WORDS, NXMM)

  private val EPISODE_WORDS = Regex("\\b(season|episode)\\b", RegexOption.IGNORE_CASE)
  private val LOOSE_SXXEYY = Regex("S\\d{1,2}[.\\s]?E\\d{1,3}", RegexOption.IGNORE_CASE)

  private val EXTENSION = Regex("\\.[A-Za-z0-9]{2,4}$")
  /**
   * A bare year counts only between spaces or string ends. Parenthesized years and
   * square-bracketed tags also start the cut.
   */
  private val METADATA_TOKEN =
      Regex(
          "\\(((19|20)\\d{2})\\)" +
              "|(^|\\s)((19|20)\\d{2})(?=\\s|$)" +
              "|\\b\\d{3,4}p\\b|\\bWEB-?DL\\b|\\bDSNP\\b|\\bx264\\b|\\bH\\s?264\\b" +
              "|\\bBluRay\\b|\\bHDTV\\b|\\[[^\\]]*]",
          RegexOption.IGNORE_CASE,
      )
  private val SITE_TAG = Regex("\\s-\\s\\S+$")

  /** Parse the data [dataUri] and the intent [extras] into a [PlaybackRequest]. */
  fun parse(dataUri: String?, extras: Map<String, Any?>): ParseResult {
    if (dataUri.isNullOrBlank()) return ParseResult.UnsupportedScheme(null)
    val scheme = SCHEME.find(dataUri)?.groupValues?.get(1)?.lowercase()
    if (scheme == null || scheme !in SUPPORTED_SCHEMES) {
      return ParseResult.UnsupportedScheme(scheme)
    }

    val title =
        TITLE_KEYS.firstNotNullOfOrNull { (extras[it] as? CharSequence)?.toString()?.takeIf { t -> t.isNotBlank() } }
            ?: releaseName(dataUri)
    // Only Number extras count. A negative position is clamped to 0 when the request is built.
    val position = POSITION_KEYS.firstNotNullOfOrNull { (extras[it] as? Number)?.toLong() } ?: 0L
    // Only a real Boolean counts; any other value means false.
    val returnResult = extras["return_result"] as? Boolean ?: false

    return ParseResult.Ok(
        PlaybackRequest(
            uri = dataUri,
            title = title,
            showName = showName(title),
            seasonEpisode = seasonEpisode(title),
            looksLikeEpisode = looksLikeEpisode(title),
            startPositionMs = position.coerceAtLeast(0L),
            returnResult = returnResult,
        )
    )
  }

  /** Build a request for a bare URI using its release name without the extension. */
  fun fromReleaseName(uri: String, releaseName: String, returnResult: Boolean): PlaybackRequest {
    val title = releaseName.replace(EXTENSION, "")
    return PlaybackRequest(
        uri = uri,
        title = title,
        showName = showName(title),
        seasonEpisode = seasonEpisode(title),
        looksLikeEpisode = looksLikeEpisode(title),
        startPositionMs = 0L,
        returnResult = returnResult,
    )
  }

  /** The decoded release file name of a [uri], without query, fragment, or extension. */
  fun releaseName(uri: String): String {
    val path = uri.substringBefore('?').substringBefore('#').substringAfterLast('/')
    // URLDecoder turns '+' into a space, so pluses are escaped first to keep them. For example,
    // "A+B%20C.mkv" gives "A+B C".
    val decoded = try {
      URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
      // A malformed escape, such as a literal "100%", keeps the raw name.
      path
    }
    return decoded.replace(EXTENSION, "")
  }

  /** Season and episode wherever the name carries them, or null. */
  fun seasonEpisode(name: String): SeasonEpisode? {
    val m = findSeasonEpisode(clean(name)) ?: return null
    return SeasonEpisode(m.groupValues[1].toInt(), m.groupValues[2].toInt())
  }

  /** True when the name reads as an episode: a season and episode marker, an episode keyword, or
   *  a loose SxxEyy marker. */
  fun looksLikeEpisode(name: String): Boolean {
    val s = clean(name)
    if (findSeasonEpisode(s) != null) return true
    // Unlike seasonEpisode, this is also true for a bare "Season" or "Episode" word with no
    // number.
    if (EPISODE_WORDS.containsMatchIn(s) || LOOSE_SXXEYY.containsMatchIn(s)) return true
    return false
  }

  /** The show name: everything before the earliest season and episode marker, with release
   *  metadata and a trailing " - tag" cut off. Null when no name is left. */
  fun showName(name: String): String? {
    val s = clean(name)
    val episodeMarker = findSeasonEpisode(s)
    // For example, "Show Name S01E02 1080p" keeps "Show Name ".
    val before = if (episodeMarker != null) s.substring(0, episodeMarker.range.first) else s
    // For example, "Show - Grp" becomes "Show". Leftover trailing dashes and colons are then
    // trimmed.
    val withoutSiteTag = cutAtMetadata(before).replace(SITE_TAG, "").trim().trimEnd('-', ':', ' ').trim()
    return withoutSiteTag.ifEmpty { null }
  }

  /** Dots and underscores become spaces; runs of whitespace collapse. */
  private fun clean(name: String): String =
      name.replace('.', ' ').replace('_', ' ').replace("\\s+".toRegex(), " ").trim()

  /** The episode marker that starts earliest in the name. */
  private fun findSeasonEpisode(cleaned: String): MatchResult? =
      SEASON_EPISODE_PATTERNS.mapNotNull { it.find(cleaned) }.minByOrNull { it.range.first }

  /** Cut the name at the first year, quality, source, or codec token, or a bracketed tag. */
  private fun cutAtMetadata(text: String): String {
    val token = METADATA_TOKEN.find(text) ?: return text
    return text.substring(0, token.range.first)
  }
}
