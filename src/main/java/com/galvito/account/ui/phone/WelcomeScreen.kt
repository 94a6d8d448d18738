package com.galvito.account.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.galvito.account.AccountGraph
import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import com.galvito.app.R
import com.galvito.ui.FfTheme
import com.galvito.ui.Ff
import com.galvito.ui.FfType

/**
 * The Welcome screen.
 *
 * The value of the app in three short lines, followed by a Google sign-in button and the
 * secondary "Sign in with email" / "Not now" links.
 *
 * @param onSignedIn called on successful Google sign-in.
 * @param onUseEmail opens the email sign-in screen.
 * @param onNotNow skips sign-in.
 *
 * `accountRepository` / `deviceRepository` / `entitlementRepository` default to the process-wide
 * singletons in [AccountGraph], so production callers need no args.
 */
@Composable
fun WelcomeScreen(
    accountRepository: AccountRepository = AccountGraph.accounts,
    deviceRepository: DeviceRepository = AccountGraph.devices,
    entitlementRepository: EntitlementRepository = AccountGraph.entitlements,
    onSignedIn: () -> Unit,
    onUseEmail: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Modifier order matters: background comes before the insets so its colour fills behind the
    // system bars, insets come before scrolling so content never scrolls under them, and the inner
    // padding comes after scrolling so it moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ff.ground)
            // Edge-to-edge: clear the cutout, status bar and gesture/nav bar insets.
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(Ff.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Spacers stack on top of the spacedBy gap, so the real spacing here is Ff.gap plus the
        // spacer height.
        Spacer(Modifier.height(24.dp))

        // Decorative: the app name follows as text, so screen readers skip the image.
        Image(
            painter = painterResource(R.mipmap.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )

        // Together with the column gap, this separates the icon from the title.
        Spacer(Modifier.height(8.dp))

        Text("GalviTo", style = FfType.display)
        Spacer(Modifier.height(4.dp))

        // The three-line value story the user reads before tapping Google.
        Text("Plays what you start in Stremio.", style = FfType.bodyMuted)
        Text("Mutes the swearing automatically.", style = FfType.bodyMuted)
        Text("Works on your TV and phone.", style = FfType.bodyMuted)

        Spacer(Modifier.height(20.dp))

        // Repositories are passed through rather than read from AccountGraph here, so previews can
        // supply stub-backed ones.
        ContinueWithGoogleButton(
            onSignedIn = onSignedIn,
            accountRepository = accountRepository,
            deviceRepository = deviceRepository,
            entitlementRepository = entitlementRepository,
        )

        TextButton(onClick = onUseEmail, modifier = Modifier.fillMaxWidth()) {
            Text("Sign in with email", color = Ff.teal)
        }

        // Top padding adds to the column gap, separating the two links slightly more.
        TextButton(onClick = onNotNow, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text("Not now", color = Ff.inkMuted)
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0E1A33)
@Composable
private fun WelcomeScreenPreview() {
    FfTheme {
        WelcomeScreen(
            // In-memory fakes, so the preview renders without a connected backend.
            accountRepository = FakeAccountRepository(),
            deviceRepository = FakeDeviceRepository(),
            entitlementRepository = FakeEntitlementRepository(),
            onSignedIn = {},
            onUseEmail = {},
            onNotNow = {},
        )
    }
}
