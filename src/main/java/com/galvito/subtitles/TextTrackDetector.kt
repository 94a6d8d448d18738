package com.galvito.subtitles

/** Player-agnostic check on a MIME type. */
object TextTrackDetector {
    private val UNUSABLE = setOf(
        "application/pgs",        // PGS image subs
        "application/vobsub",     // VobSub image subs
        "application/dvbsubs",
        "application/cea-608",
        "application/cea-708",
    )

    /** True unless the MIME type is missing or one of the formats listed above. */
    fun isUsable(mimeType: String?): Boolean = mimeType != null && mimeType !in UNUSABLE
}
