/*
 * Reorders Media3 decoder lists so that decoders whose names start with the listed software
 * prefixes are tried first.
 */
package com.galvito.player

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

object SoftwareCodecPreference {

    private val SOFTWARE_PREFIXES = listOf("c2.android.", "OMX.google.")

    fun isSoftware(codecName: String): Boolean =
        SOFTWARE_PREFIXES.any { codecName.startsWith(it) }

    fun <T> preferSoftware(decoders: List<T>, nameOf: (T) -> String): List<T> {
        val (soft, other) = decoders.partition { isSoftware(nameOf(it)) }
        // partition keeps each group's original order; with no software match, the input list is
        // returned as is.
        return if (soft.isNotEmpty()) soft + other else decoders
    }

    /**
     * Wraps the default selector, so only the order of its decoders changes.
     */
    val softwareFirstSelector: MediaCodecSelector = MediaCodecSelector { mimeType, requiresSecure, requiresTunneling ->
        val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecure, requiresTunneling)
        preferSoftware(decoders) { it.name }
    }
}
