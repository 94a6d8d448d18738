package com.galvito.core.subtitles

/** Parses SubRip (.srt) text into [SubtitleCue]s. Malformed blocks are skipped. */
object SrtParser {
    /**
     * The numeric index line needs no handling here; parseCue skips past it to the timing line.
     */
    fun parse(content: String): List<SubtitleCue> =
        CueBlockParser.splitBlocks(content).mapNotNull { CueBlockParser.parseCue(it.lines()) }
}
