package com.galvito.core.timeline

/**
 * What to do with the audio at one instant, plus when to look again.
 *
 * @param muted true while a filter window covers the position (pre/postroll included).
 * @param nextBoundaryMs the earliest upcoming position at which [muted] could change, or
 *   null if nothing is scheduled after this moment. Always strictly after the evaluated
 *   position.
 */
data class Decision(
    val muted: Boolean,
    val nextBoundaryMs: Long?,
)
