/*
 * Holds the end card's next state plus any effects for the caller to run.
 */
package com.galvito.player

/**
 * Effects default to an empty list, so plain state changes request nothing.
 */
data class EndCardResult(
    val state: EndCardState,
    val effects: List<EndCardEffect> = emptyList(),
)
