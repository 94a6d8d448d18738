/*
 * Serializable timed filter event whose action defaults to "mute" when omitted.
 */
package com.galvito.core.filter

import kotlinx.serialization.Serializable

@Serializable
data class FilterEventJson(
    val startMs: Long,
    val endMs: Long,
    val category: String,
    val action: String = "mute",
)
