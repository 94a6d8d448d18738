package com.galvito.subtitles

/**
 * Progress steps while subtitles for a title are resolved.
 */
enum class ResolveStep { IDENTIFY, FINGERPRINT, FIND_SUBTITLES, SCAN, READY }
