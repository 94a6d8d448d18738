package com.galvito.account.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.galvito.account.AccountGraph
import com.galvito.ui.Ff
import com.galvito.ui.FfTheme

/**
 * Host activity for the phone account flow. The current screen is a single Compose state, resolved
 * from the launching intent: an App Link to [DEEP_LINK_HOST]/[DEEP_LINK_PATH_PREFIX] with a `code`
 * query param opens the link screen, otherwise [EXTRA_SCREEN] picks the screen, falling back to
 * sign-in. [onNewIntent] re-resolves it for intents arriving while the flow is already open, and
 * a recreated activity takes back the screen it saved.
 */
class AccountActivity : ComponentActivity() {

    /**
     * Compose state, so each assignment recomposes AccountNavHost onto the new screen. The SignIn
     * default is replaced by the saved route or resolveRoute before the first composition.
     */
    private var route: AccountScreenRoute by mutableStateOf(AccountScreenRoute.SignIn)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the graph is initialised before any screen is composed.
        AccountGraph.init(applicationContext)
        // A recreated activity (after rotation, say) goes back to the screen it was on.
        route = savedInstanceState?.let(::restoreRoute) ?: resolveRoute(intent)
        setContent {
            FfTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Ff.ground,
                ) {
                    AccountNavHost(
                        route = route,
                        onSignedIn = { route = AccountScreenRoute.Paywall },
                        onOpenPaywall = { route = AccountScreenRoute.Paywall },
                        onOpenDevices = { route = AccountScreenRoute.Devices },
                        onUseEmail = { route = AccountScreenRoute.SignIn },
                        onDone = { finish() },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Setting route here is what navigates; the composition doesn't re-read the intent on its own.
        setIntent(intent)
        route = resolveRoute(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SCREEN, when (val current = route) {
            AccountScreenRoute.SignIn -> SCREEN_SIGNIN
            AccountScreenRoute.Paywall -> SCREEN_PAYWALL
            AccountScreenRoute.Devices -> SCREEN_DEVICES
            is AccountScreenRoute.Link -> SCREEN_LINK.also {
                outState.putString(KEY_LINK_CODE, current.prefilledCode)
            }
        })
    }

    companion object {
        const val EXTRA_SCREEN = "screen"
        const val SCREEN_SIGNIN = "signin"
        const val SCREEN_PAYWALL = "paywall"
        const val SCREEN_LINK = "link"
        const val SCREEN_DEVICES = "devices"

        // TV-pairing App Link.
        const val DEEP_LINK_HOST = "pairing.example"
        const val DEEP_LINK_PATH_PREFIX = "/link"
        private const val KEY_LINK_CODE = "link_code"

        /** The route [onSaveInstanceState] saved, read back as a [EXTRA_SCREEN] extra would be. */
        private fun restoreRoute(state: Bundle): AccountScreenRoute =
            when (val saved = routeForScreenExtra(state.getString(EXTRA_SCREEN))) {
                is AccountScreenRoute.Link -> AccountScreenRoute.Link(
                    state.getString(KEY_LINK_CODE).orEmpty(),
                )
                else -> saved
            }

        /**
         * A deep link takes precedence over a plain [EXTRA_SCREEN] extra.
         */
        internal fun resolveRoute(intent: Intent?): AccountScreenRoute {
            val uri = intent?.data
            val deepLinkRoute = routeForDeepLink(
                host = uri?.host,
                path = uri?.path,
                code = uri?.getQueryParameter("code"),
            )
            if (deepLinkRoute != null) return deepLinkRoute
            return routeForScreenExtra(intent?.getStringExtra(EXTRA_SCREEN))
        }

        internal fun routeForDeepLink(host: String?, path: String?, code: String?): AccountScreenRoute? {
            // This is an exact string compare. An intent with no data has a null host and falls
            // through to the extra.
            if (host != DEEP_LINK_HOST) return null
            // A null path becomes "" and fails here. This is a prefix match, so both "/link" and
            // "/link/abc" qualify.
            if (path.orEmpty().startsWith(DEEP_LINK_PATH_PREFIX).not()) return null
            // A matching link without `code` still opens the link screen, with the code built from
            // an empty string.
            return AccountScreenRoute.Link(prefilledCode = normalizeLinkCode(code.orEmpty()))
        }

        /**
         * A null or unrecognised extra opens sign-in.
         */
        internal fun routeForScreenExtra(screen: String?): AccountScreenRoute = when (screen) {
            SCREEN_PAYWALL -> AccountScreenRoute.Paywall
            SCREEN_DEVICES -> AccountScreenRoute.Devices
            // With no App Link, the code field starts empty.
            SCREEN_LINK -> AccountScreenRoute.Link("")
            else -> AccountScreenRoute.SignIn
        }
    }
}

@Composable
private fun AccountNavHost(
    route: AccountScreenRoute,
    onSignedIn: () -> Unit,
    onOpenPaywall: () -> Unit,
    onOpenDevices: () -> Unit,
    onUseEmail: () -> Unit,
    onDone: () -> Unit,
) {
    // Only the paywall's Done reaches onDone, so it is the only way out that finishes the activity.
    // Device-limit prompts open Devices, and adding a device slot from Devices opens Paywall.
    when (route) {
        is AccountScreenRoute.SignIn ->
            SignInScreen(onSignedIn = onSignedIn, onManageDevices = onOpenDevices)
        is AccountScreenRoute.Paywall -> PaywallScreen(
            onUseEmail = onUseEmail,
            onManageDevices = onOpenDevices,
            onDone = onDone,
        )
        is AccountScreenRoute.Link -> LinkTvScreen(
            initialCode = route.prefilledCode,
            onManageDevices = onOpenDevices,
        )
        is AccountScreenRoute.Devices -> DevicesScreen(onAddDeviceSlot = onOpenPaywall)
    }
}
