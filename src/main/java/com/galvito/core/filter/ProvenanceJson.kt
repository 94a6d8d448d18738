/*
 * Carries the same four fields as Provenance, marked for kotlinx.serialization.
 */
package com.galvito.core.filter

import kotlinx.serialization.Serializable

/**
 * Because language defaults to null, decoded input may omit it.
 */
@Serializable
data class ProvenanceJson(
    val source: String,
    val generator: String,
    val createdAt: String,
    val language: String? = null,
)
