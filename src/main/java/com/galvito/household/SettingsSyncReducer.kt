package com.galvito.household

/** Pure sync policy; no Android/Firebase types. */
object SettingsSyncReducer {

    /** Converge the cache onto the remote document. Missing/invalid documents never reset the
     *  user's settings to hard-coded defaults — they keep the current cache. */
    fun onSnapshot(cached: HouseholdSettings, remote: RemoteDoc): HouseholdSettings =
        when (remote) {
            is RemoteDoc.Present -> remote.settings
            is RemoteDoc.Missing -> cached
            is RemoteDoc.Invalid -> cached
        }

    /** One-time local→server migration is needed when a server snapshot reports no doc. */
    fun migrationNeeded(remote: RemoteDoc, alreadyAttempted: Boolean): Boolean =
        remote is RemoteDoc.Missing && remote.fromServer && !alreadyAttempted

    /** A failed write leaves the cache untouched. */
    fun onWriteFailed(before: HouseholdSettings, attempted: HouseholdSettings): HouseholdSettings =
        before
}
