package com.galvito.account

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Gathers what [AccessGate.decide] needs: a fresh entitlement (when online), the account state,
 * this device's heartbeat and the cached entitlement. Throws nothing but cancellation.
 */
class AccessGateRunner(
    private val accounts: AccountRepository,
    private val entitlements: EntitlementRepository,
    private val devices: DeviceRepository,
    private val log: (String) -> Unit,
) {
    /**
     * Decides access, and logs the decision with where it came from. Offline ([assumeOnline]
     * false) nothing is fetched: the heartbeat counts as unreachable and the cache decides.
     */
    suspend fun evaluate(assumeOnline: Boolean): GateDecision {
        // The refresh can throw before its own error handling starts, so a failure counts as
        // "not known" and the cache decides.
        val refreshed = if (!assumeOnline) Entitlement.Unknown else try {
            entitlements.refetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("gate: entitlement refresh failed: ${e.message}")
            Entitlement.Unknown
        }
        val account = accounts.state.first { it !is AccountState.Loading }
        val heartbeat = if (assumeOnline && account is AccountState.SignedIn) {
            devices.heartbeat().fold(
                onSuccess = { registered ->
                    if (registered) HeartbeatStatus.Registered else HeartbeatStatus.Removed
                },
                onFailure = { HeartbeatStatus.Unreachable },
            )
        } else {
            HeartbeatStatus.Unreachable
        }
        val cached = entitlements.cachedOrGrace()
        val decision = AccessGate.decide(account, refreshed, cached, heartbeat)
        val source = when {
            refreshed !is Entitlement.Unknown -> GateSource.Fresh
            cached is Entitlement.Active -> GateSource.Grace
            else -> GateSource.Cache
        }
        val reason = (decision as? GateDecision.BlockedNoEntitlement)
            ?.let { " (${it.reason})" }
            .orEmpty()
        log("gate: ${decision::class.simpleName}$reason, source=$source, heartbeat=$heartbeat")
        return decision
    }
}
