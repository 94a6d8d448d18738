/*
 * Phone-side screen where the user types the code shown on a TV to link it to their account.
 * LinkTvScreen creates a presenter, collects its state and hands that state, plus the presenter's
 * handlers, to the stateless LinkTvContent. The content picks its layout from the current result:
 * a success line, a limit-reached message with device-management and retry actions, or the code
 * field with its submit button. Whenever the result changes to an error, focus returns to the code
 * field.
 */
package com.galvito.account.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvito.account.AccountGraph
import com.galvito.account.LinkRepository
import java.util.Locale

/**
 * Uppercases with Locale.ROOT so the mapping does not depend on the device language, keeps only
 * letters and digits, then caps the length at six; for example "ab-12 c3d4" becomes "AB12C3", and
 * empty input stays empty.
 */
fun normalizeLinkCode(raw: String): String =
    raw.uppercase(Locale.ROOT).filter(Char::isLetterOrDigit).take(6)

@Composable
fun LinkTvScreen(
    repository: LinkRepository = AccountGraph.links,
    initialCode: String = "",
    onManageDevices: () -> Unit,
) {
    // This scope belongs to the composition, so the presenter's coroutines are cancelled once the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Keyed on initialCode, so an App Link arriving while this screen is open starts over with its
    // code. A later change of repository alone is ignored.
    val presenter = remember(initialCode) { LinkTvPresenter(repository, scope, initialCode) }
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by presenter.state.collectAsStateWithLifecycle()
    LinkTvContent(
        state = state,
        onCodeChanged = presenter::onCodeChanged,
        onSubmit = presenter::onSubmit,
        onTryAgain = presenter::onReset,
        onManageDevices = onManageDevices,
    )
}

@Composable
private fun LinkTvContent(
    state: LinkTvUiState,
    onCodeChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onTryAgain: () -> Unit,
    onManageDevices: () -> Unit,
) {
    // The only FocusRequester, attached to the code field below.
    val firstFieldFocus = remember { FocusRequester() }
    // Keyed on the result, so this runs only when the result changes. The field is composed in the
    // Error branch, so the requester is attached when focus is requested.
    LaunchedEffect(state.result) {
        if (state.result is LinkResult.Error) firstFieldFocus.requestFocus()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Link a TV", style = MaterialTheme.typography.headlineSmall)
        Text("On the TV, open GalviTo and enter the code shown there.")
        // A null result, an Error and any other result not matched here all fall through to the
        // input form.
        when (val result = state.result) {
            is LinkResult.Success -> Text(
                text = "Linked: ${result.deviceName}",
                style = MaterialTheme.typography.titleMedium,
            )
            is LinkResult.LimitReached -> {
                Text(result.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = onManageDevices) { Text("Manage Devices") }
                OutlinedButton(onClick = onTryAgain) { Text("Try again") }
            }
            else -> {
                if (result is LinkResult.Error) {
                    Text(result.message, color = MaterialTheme.colorScheme.error)
                }
                OutlinedTextField(
                    value = state.code,
                    onValueChange = onCodeChanged,
                    modifier = Modifier.fillMaxWidth().focusRequester(firstFieldFocus),
                    label = { Text("TV code") },
                    singleLine = true,
                )
                Button(
                    onClick = onSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoading && state.code.length == 6,
                ) {
                    if (state.isLoading) CircularProgressIndicator(Modifier.padding(2.dp))
                    else Text("Link TV")
                }
            }
        }
    }
}

/**
 * Renders the default state, which shows the empty input form.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0F1416)
@Composable
private fun LinkTvScreenPreview() {
    MaterialTheme(colorScheme = androidx.compose.material3.darkColorScheme()) {
        LinkTvContent(LinkTvUiState(), {}, {}, {}, {})
    }
}
