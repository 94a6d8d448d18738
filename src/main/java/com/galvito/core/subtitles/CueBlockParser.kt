package com.galvito.core.subtitles

/**
 * Shared block-level cue extraction for the line-oriented formats ([SrtParser],
 * [VttParser]): a subtitle file is cue blocks separated by blank lines, each holding an
 * optional identifier/number line, one `start --> end` timing line, and then the text.
 */
internal object CueBlockParser {

    /**
     * A line of only spaces or tabs counts as a separator, and a run of blank lines splits only
     * once. The pattern matches "\n" alone, so input must be normalized first.
     */
    private val blankLine = Regex("\n[ \t]*\n+")

    /** Normalizes line endings (BOM, CRLF/CR -> LF) and splits into non-blank cue blocks. */
    fun splitBlocks(content: String): List<String> {
        // "\r\n" is replaced before a lone "\r". The other order would turn each CRLF into two
        // newlines, which is a blank line and would split every block.
        val normalized = content
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
        return normalized.split(blankLine)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Parses one block's lines into a cue, or null if there's no timing line or it's
     * malformed. The block's first non-timing line (an index/identifier) is skipped
     * automatically since it isn't a timing line.
     */
    fun parseCue(lines: List<String>): SubtitleCue? {
        // The first line containing "-->" is taken as the timing line; any lines before it (index
        // or identifier) are ignored.
        val i = lines.indexOfFirst { it.contains("-->") }
        if (i < 0) return null

        val timing = lines[i].split("-->")
        if (timing.size != 2) return null
        val start = Timecodes.parse(timing[0]) ?: return null
        // A WebVTT end timestamp may be followed by cue settings; take only the time.
        val end = Timecodes.parse(timing[1].trim().substringBefore(' ')) ?: return null
        // Zero-length cues (end == start) are kept; only reversed ones are dropped.
        if (end < start) return null

        val text = lines.drop(i + 1)
            .takeWhile { !it.contains("-->") } // stops at a following timing line if a blank separator is missing
            .map { SubtitleText.clean(it) }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // A cue whose text cleans down to nothing, for example tags only, is dropped.
        if (text.isEmpty()) return null
        return SubtitleCue(start, end, text)
    }
}
