package com.galvito.account

/** One device in the household's device list. */
data class HouseholdDevice(
    val id: String,
    val name: String,
    val model: String,
    val kind: String,
    val lastSeen: Long?,
)
