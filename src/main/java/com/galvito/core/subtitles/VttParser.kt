package com.galvito.core.subtitles

/**
 * Parses WebVTT text into [SubtitleCue]s. WEBVTT metadata blocks (NOTE/STYLE/REGION) and
 * any cue-settings after the end timestamp are ignored; malformed blocks are skipped
 * rather than failing the file.
 */
object VttParser {

    private val skippedBlockPrefixes = listOf("NOTE", "STYLE", "REGION")

    fun parse(content: String): List<SubtitleCue> =
        CueBlockParser.splitBlocks(content).mapNotNull { block ->
            val lines = block.lines()
            // The block is non-empty and trimmed, so lines[0] exists.
            val first = lines[0].trim()
            val isMetadataBlock = skippedBlockPrefixes.any { prefix ->
                first == prefix || first.startsWith("$prefix ") // followed by optional comment
            }
            // The "WEBVTT" header block has no "-->" line, so parseCue drops it.
            if (isMetadataBlock) null else CueBlockParser.parseCue(lines)
        }
}
