package com.galvito.core.filter

/**
 * Provenance of the blacklist file:
 * - source: where the file came from
 * - generator: descriptor of the tool that produced it
 * - createdAt: creation timestamp
 * - language: optional human language for display purposes
 */
data class Provenance(
    val source: String,
    val generator: String,
    val createdAt: String,
    val language: String? = null,
)
