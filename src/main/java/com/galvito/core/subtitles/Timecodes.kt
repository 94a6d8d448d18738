package com.galvito.core.subtitles

/**
 * Parses subtitle timestamps into milliseconds. Accepts both `HH:MM:SS,mmm` (SRT) and
 * `HH:MM:SS.mmm` (WebVTT); the hour field is optional (WebVTT allows `MM:SS.mmm` short
 * form) and fractional-second digits may be 1-3. Anything malformed returns null so callers
 * can skip a bad cue instead of failing the whole file.
 */
object Timecodes {

    /**
     * Hours take up to 3 digits and are not range-checked. Minutes and seconds take 1-2 digits and
     * are range-checked below.
     */
    private val pattern = Regex("^(?:(\\d{1,3}):)?(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?$")

    fun parse(raw: String): Long? {
        val m = pattern.matchEntire(raw.trim()) ?: return null
        val h = m.groupValues[1].let { if (it.isEmpty()) 0L else it.toLong() }
        val mi = m.groupValues[2].toLong()
        val s = m.groupValues[3].toLong()
        if (mi > 59 || s > 59) return null
        val fraction = m.groupValues[4]
        // The fraction is right-padded: ".5" is 500 ms and ".05" is 50 ms.
        val millis = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').toLong()
        // For example, "01:02:03,004" gives ((1*60+2)*60+3)*1000+4 = 3723004.
        return ((h * 60L + mi) * 60L + s) * 1000L + millis
    }
}
