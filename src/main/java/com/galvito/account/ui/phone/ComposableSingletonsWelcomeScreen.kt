package com.galvito.account.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galvito.ui.FfType

// Shared composable lambdas used by the welcome screen.
internal object `ComposableSingletons$WelcomeScreenKt` {

    internal val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Use email instead", style = FfType.body) }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Not now", style = FfType.small) }

    /**
     * Builds the screen with all three callbacks as no-ops, so taps do nothing.
     */
    internal val `lambda-3`: @Composable () -> Unit = { WelcomeScreen({}, {}, {}) }
}
