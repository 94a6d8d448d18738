package com.galvito.account.ui.phone

import com.galvito.account.LinkCode
import com.galvito.account.LinkPoll
import com.galvito.account.LinkRepository

/**
 * In-memory [LinkRepository].
 *
 * [createLinkCode] returns a fixed one-time code ("ABCDEF") valid for ten
 * minutes. [pollLinkCode] always reports [LinkPoll.Pending].
 * [claimLinkCode] accepts any 6-character code.
 */
class FakeLinkRepository : LinkRepository {

    override suspend fun createLinkCode(): Result<LinkCode> =
        Result.success(
            LinkCode(
                code = "ABCDEF",
                secret = "fake-secret",
                expiresAt = System.currentTimeMillis() + 10 * 60 * 1000L,
            ),
        )

    /**
     * Ignores code and secret.
     */
    override suspend fun pollLinkCode(code: String, secret: String): Result<LinkPoll> =
        Result.success(LinkPoll.Pending)

    override suspend fun claimLinkCode(code: String): Result<String> =
        if (code.length == 6) Result.success("Living Room TV")
        else Result.failure(IllegalArgumentException("invalid-argument: code must be 6 characters"))
}
