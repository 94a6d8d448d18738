package com.galvito.account.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galvito.ui.FfType

// Shared composable lambdas used by the sign-in screen.
internal object `ComposableSingletons$SignInScreenKt` {

    internal val `lambda-1`: @Composable () -> Unit = { Text("Email", style = FfType.small) }

    internal val `lambda-2`: @Composable () -> Unit = { Text("Password", style = FfType.small) }

    /**
     * The RowScope receiver means this can only fill slots whose content runs in RowScope.
     */
    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Manage devices", style = FfType.body) }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Forgot your password?", style = FfType.small) }

    /**
     * Renders the whole screen from fake repositories, and both trailing callbacks are no-ops, so
     * user actions have no effect.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        SignInScreen(
            FakeAccountRepository(),
            FakeDeviceRepository(),
            FakeEntitlementRepository(),
            {},
            {},
        )
    }
}
