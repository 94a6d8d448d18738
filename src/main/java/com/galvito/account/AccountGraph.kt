package com.galvito.account

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.galvito.household.FirebaseHouseholdSettingsRepository
import com.galvito.household.HouseholdSettingsRepository
import com.galvito.settings.SettingsStore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-wide singletons for the account/entitlement layer. `init(context)` must be called
 * before any of the repositories are used.
 *
 * The repositories are created lazily on first access.
 */
object AccountGraph {

    /**
     * The Functions instance is bound to this region, so callables must be deployed there.
     */
    private const val REGION = "europe-west1"

    @Volatile private var appContext: Context? = null

    private fun ctx(): Context =
        requireNotNull(appContext) { "call AccountGraph.init(context) first" }

    /** Scope used for long-lived background repository work. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val functions: FirebaseFunctions by lazy { FirebaseFunctions.getInstance(REGION) }

    /* Local snapshot of the entitlement, cleared on sign-out. */
    private val entitlementStore: EntitlementStore by lazy {
        // ctx() throws if init has not run, so the first access to any repository before init
        // fails.
        SharedPrefsEntitlementStore(ctx())
    }

    val accounts: AccountRepository by lazy {
        FirebaseAccountRepository(
            onSignedOut      = { entitlementStore.clear() },
        )
    }

    val entitlements: EntitlementRepository by lazy {
        RevenueCatEntitlementRepository(ctx(), accounts, entitlementStore)
    }

    val devices: DeviceRepository by lazy {
        FirebaseDeviceRepository(
            context      = ctx(),
            appVersion   = appVersion(ctx()),
            model        = deviceModel(),
            functions    = functions,
        )
    }

    val links: LinkRepository by lazy {
        FunctionsLinkRepository(
            functions     = functions,
            devices       = devices,
            model         = deviceModel(),
        )
    }

    val purchases: PurchaseRepository by lazy {
        RevenueCatPurchaseRepository(ctx(), accounts)
    }

    /**
     * Household-wide settings, backed by a local [SettingsStore] cache.
     *
     * `deviceId` is evaluated at call time rather than eagerly here, so `devices` is
     * only created when it is actually needed.
     */
    val householdSettings: HouseholdSettingsRepository by lazy {
        FirebaseHouseholdSettingsRepository(
            cache           = SettingsStore(ctx()),
            accounts        = accounts,
            deviceId        = { devices.deviceId },
            scope           = scope,
        )
    }

    /** Safe to call multiple times; only the first call has any effect. */
    @Synchronized fun init(context: Context) {
        // Later calls keep the first context, even if a different one is passed.
        if (appContext != null) return
        // Holds the application context, not the caller's, so no Activity is kept alive by this
        // singleton.
        appContext = context.applicationContext

        /* Both jobs run on the IO scope and do not block the caller. */
        scope.launch { (devices as? FirebaseDeviceRepository)?.prime() }

        /* Start the household settings repository. */
        scope.launch { (householdSettings as? FirebaseHouseholdSettingsRepository)?.start() }
    }

    /** Build a fresh AccessGateRunner. */
    fun gate(): AccessGateRunner = AccessGateRunner(
        accounts = accounts,
        entitlements = entitlements,
        devices = devices,
        log = { msg -> Log.i(TAG_GATE, msg) },
    )

    /**
     * Leanback feature present means "tv", otherwise "phone". These strings match KIND_TV and
     * KIND_PHONE.
     */
    fun deviceKind(context: Context): String {
        val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return if (isTv) KIND_TV else KIND_PHONE
    }

    fun deviceName(): String {
        // Only the first letter is uppercased; a null manufacturer becomes an empty string.
        val maker   = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() } ?: ""
        val product = Build.MODEL ?: ""
        return when {
            // A blank model falls back to the maker, or to "Device" when both are blank.
            product.isBlank() -> maker.ifBlank { "Device" }
            // Avoids repeating the maker: maker "Acme" with model "acme X1" gives "acme X1", not
            // "Acme acme X1".
            product.startsWith(maker, ignoreCase = true) -> product
            else -> "$maker $product".trim()
        }
    }

    fun deviceModel(): String = Build.MODEL ?: ""

    private fun appVersion(context: Context): String = try {
        // A null versionName and an unknown package both give "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: PackageManager.NameNotFoundException) { "?" }

    const val KIND_TV    = "tv"
    const val KIND_PHONE = "phone"

    private const val TAG_GATE = "FFAccount"
}
