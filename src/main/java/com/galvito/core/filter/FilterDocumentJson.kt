/*
 * Serializable root record pairing a required schema version and provenance with media identity
 * and an event list, which default when absent.
 */
package com.galvito.core.filter

import kotlinx.serialization.Serializable

@Serializable
data class FilterDocumentJson(
    val schemaVersion: Int,
    val provenance: ProvenanceJson,
    val mediaIdentity: MediaIdentityJson = MediaIdentityJson(),
    val events: List<FilterEventJson> = emptyList(),
)
