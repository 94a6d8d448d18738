package com.galvito.account

/** One issued pairing code with its secret and expiry time. */
data class LinkCode(
    val code: String,
    val secret: String,
    val expiresAt: Long,
)
