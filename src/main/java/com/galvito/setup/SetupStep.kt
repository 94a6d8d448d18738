/*
 * Holds one numbered setup instruction as a title and body text.
 */
package com.galvito.setup

data class SetupStep(val number: Int, val title: String, val body: String)
