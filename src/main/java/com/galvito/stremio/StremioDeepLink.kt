/*
 * Builds stremio detail deep links from encoded type, id and optional video id.
 */
package com.galvito.stremio

import java.net.URLEncoder

/** Builds `stremio:///detail/...` deep links. */
object StremioDeepLink {
    fun detail(type: String, id: String): String =
        "stremio:///detail/${encode(type)}/${encode(id)}"

    fun detail(type: String, id: String, videoId: String): String =
        "stremio:///detail/${encode(type)}/${encode(id)}/${encode(videoId)}"

    /**
     * URLEncoder writes a space as +, so "a b" becomes a%20b here.
     */
    private fun encode(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
}
