package com.galvito.subtitles

/** A content category with its "type" URL path segment. */
enum class ContentType(val path: String) { MOVIE("movie"), SERIES("series") }
