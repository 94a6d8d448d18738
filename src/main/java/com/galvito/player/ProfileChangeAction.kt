/*
 * Lists the five actions ProfileChangePolicy chooses among when the household filter profile
 * changes.
 */
package com.galvito.player

internal sealed interface ProfileChangeAction {
    object NoOp : ProfileChangeAction
    object SetOff : ProfileChangeAction
    object RebuildEmbedded : ProfileChangeAction
    object RebuildTimeline : ProfileChangeAction
    object ResolveViaNetwork : ProfileChangeAction
}
