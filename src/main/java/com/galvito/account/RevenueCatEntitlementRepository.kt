package com.galvito.account

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.awaitCustomerInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

/**
 * [EntitlementRepository] backed by RevenueCat, with a dev bypass.
 *
 * Resolution order for a signed-in household:
 *  1. `devOverride` on `households/{uid}` (Firestore). When `true`, the household is
 *     granted an [Entitlement.Active] without a paid account. It is read once per
 *     refresh (not subscribed).
 *  2. RevenueCat customer info. If `devOverride` is unset or unreadable and
 *     [RevenueCatClient.enabled] is false, the entitlement is reported as
 *     [Entitlement.Unknown] rather than as a denial.
 *  3. [cachedOrGrace] serves the last stored [EntitlementCache] blob.
 */
class RevenueCatEntitlementRepository(
    private val context: Context,
    private val accounts: AccountRepository,
    private val store: EntitlementStore,
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val now: () -> Long = System::currentTimeMillis,
) : EntitlementRepository {

    private val _entitlement = MutableStateFlow<Entitlement>(Entitlement.Unknown)
    override val entitlement: StateFlow<Entitlement> = _entitlement.asStateFlow()

    override suspend fun refresh(): Entitlement = load(CacheFetchPolicy.default())

    override suspend fun refetch(): Entitlement = load(CacheFetchPolicy.FETCH_CURRENT)

    private suspend fun load(policy: CacheFetchPolicy): Entitlement {
        // Awaits a real resolved state rather than reporting a transient Loading.
        val account = accounts.state.first { it !is AccountState.Loading }
        if (account !is AccountState.SignedIn) {
            // Clearing the store on sign-out means cachedOrGrace cannot hand the previous
            // household's stored grant to whoever signs in next.
            store.clear()
            return emit(Entitlement.Inactive("signed out"))
        }
        val uid = account.uid

        // Dev bypass is server-controlled; it wins over RevenueCat revocation.
        when (readDevOverride(uid)) {
            // Goes through cache, so the bypass grant is persisted like a paid one, with a fixed
            // device limit of 6 and no expiry time.
            true -> return cache(
                Entitlement.Active(expiresAt = null, deviceLimit = 6, source = SOURCE_DEV_OVERRIDE),
            )
            // Hook inactive: never fabricate a denial — the entitlement simply isn't known yet.
            null -> if (!RevenueCatClient.enabled) return emit(Entitlement.Unknown)
            // An explicit false, or null with RevenueCat enabled, falls through to the RevenueCat
            // check.
            false -> Unit
        }

        // Unlike the disabled-client case above, a missing client here is cached as a denial.
        val purchases = RevenueCatClient.forUid(context, uid)
            ?: return cache(Entitlement.Inactive("no subscription on this account"))

        return try {
            val customerInfo = purchases.awaitCustomerInfo(policy)
            val active = customerInfo.entitlements.active
            // Only this entitlement decides access; the device limit is still derived from every
            // active entitlement key.
            val entitlement = active["familyfilter_premium"]
            if (entitlement == null) {
                cache(Entitlement.Inactive("no active GalviTo subscription"))
            } else {
                cache(
                    Entitlement.Active(
                        expiresAt = entitlement.expirationDate?.time,
                        deviceLimit = EntitlementCache.deviceLimitFor(active.keys),
                        source = SOURCE_REVENUECAT,
                        isTrial = entitlement.periodType == PeriodType.TRIAL,
                    )
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "entitlement refresh failed", e)
            // The store is left untouched on failure, so cachedOrGrace keeps serving the last
            // persisted state.
            emit(Entitlement.Unknown)
        }
    }

    /**
     * Reads only the local store, with no network call; the blob is judged against the current
     * time.
     */
    override fun cachedOrGrace(): Entitlement =
        EntitlementCache.fromCached(store.read(), now())

    /**
     * Reads the server-controlled bypass. Returns null when the field is unset or the
     * read fails, so a failure never grants premium.
     */
    private suspend fun readDevOverride(uid: String): Boolean? = try {
        firestore.collection("households").document(uid).get().await()
            .getBoolean("devOverride")
    } catch (e: Exception) {
        Log.w(TAG, "devOverride read failed", e)
        null
    }

    private fun cache(entitlement: Entitlement): Entitlement {
        // Only states that EntitlementCache can represent are persisted.
        EntitlementCache.toCached(entitlement, now())?.let { store.write(it) }
        return emit(entitlement)
    }

    private fun emit(entitlement: Entitlement): Entitlement {
        // StateFlow skips a value equal to the current one, so collectors are not re-notified for
        // an unchanged entitlement.
        _entitlement.value = entitlement
        return entitlement
    }

    companion object {
        private const val TAG = "FFAccount"

        // Entitlement source values, naming the grant's origin.
        const val SOURCE_REVENUECAT = "revenuecat"
        const val SOURCE_DEV_OVERRIDE = "devOverride"
    }
}
