package com.galvito.core.subtitles

/** Display-caption cleanup applied to raw cue text by both parsers. */
internal object SubtitleText {

    /**
     * Tags are stripped before entities are decoded, so "&lt;i&gt;" ends up as the visible text
     * "<i>" rather than being removed. A '<' with no closing '>' is left in place.
     */
    private val htmlTag = Regex("<[^>]*>")
    /**
     * An unmatched '{' is left in the text.
     */
    private val braceTag = Regex("\\{[^}]*\\}")

    /**
     * Strips markup that must not be shown on screen: SRT/WebVTT tags like `<i>`, `</i>`,
     * `<b>`, `<font color=#fff>`, `<c.classname>`, and WebVTT voice tags like `<v Speaker>`
     * (stripping the whole `<...>` drops a voice tag's speaker name as well — a reasonable
     * simplification for a caption overlay). ASS/SSA override blocks like `{\an8}` or
     * `{\pos(640,100)}` are removed too, a best-effort for ASS content found in an
     * SRT-labeled sidecar. Common HTML entities are resolved to their literal characters.
     */
    fun clean(raw: String): String = raw
        .replace(htmlTag, "")
        .replace(braceTag, "")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&") // last, so "&amp;lt;" stays the literal text "&lt;"
        .trim()
}
