package com.galvito.account

/** The link-code flow: create a code, poll it, or claim it. */
interface LinkRepository {
    suspend fun createLinkCode(): Result<LinkCode>
    /**
     * Polls [code] using [secret]; a Pending result means ask again later.
     */
    suspend fun pollLinkCode(code: String, secret: String): Result<LinkPoll>
    /** Claims [code] and returns the resulting id. */
    suspend fun claimLinkCode(code: String): Result<String>
}
