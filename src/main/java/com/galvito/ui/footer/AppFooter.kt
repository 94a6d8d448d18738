/*
 * Builds footer composables that switch between phone Compose text and TV Material buttons on an
 * isTouchDevice flag. AppFooter stacks the version label, the update row, a rating action and the
 * policy links. Rating runs on a coroutine scope remembered by the footer, and tries the in-app
 * review on the host activity before falling back to the store listing. QuietReviewPrompt reads
 * session counters from a SettingsStore in an effect that runs when it enters composition. It sets
 * reviewRequested before starting the review flow.
 */
package com.galvito.ui.footer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import com.galvito.settings.SettingsStore
import com.galvito.ui.Ff
import com.galvito.ui.FfType
import kotlinx.coroutines.launch

/**
 * Both the touch and TV branches below open these same two pages.
 */
const val PRIVACY_URL = "https://policies.example/privacy.html"
const val TERMS_URL = "https://policies.example/terms.html"

/**
 * Footer with the app version, the update row, a rating action and links to
 * the privacy policy and terms. Touch devices get clickable text; TV gets
 * buttons.
 */
@Composable
fun AppFooter(
    isTouchDevice: Boolean,
    version: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Jobs launched here are cancelled when the footer leaves composition, so a pending review
    // launch does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Falls back to the store listing when no activity is found or the review flow fails.
    fun rateTheApp() {
        scope.launch {
            val activity = context.findActivity()
            if (activity == null) {
                InAppReview.openStoreListing(context)
                return@launch
            }
            // A false result from launch is treated as a failed flow and sends the user to the
            // store listing instead.
            if (!InAppReview.launch(activity)) InAppReview.openStoreListing(context)
        }
    }

    Column(
        modifier
            .fillMaxWidth()
            .padding(top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTouchDevice) 4.dp else 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FooterLabel(isTouchDevice, "GalviTo $version")
        UpdateRow(isTouchDevice)
        FooterAction(isTouchDevice, "Rate GalviTo", ::rateTheApp)
        // Touch puts both links side by side in one row. TV gives each its own full button stacked
        // in the column.
        if (isTouchDevice) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                FooterLink(true, "Privacy") {
                    openUrl(context, PRIVACY_URL)
                }
                FooterLink(true, "Terms") {
                    openUrl(context, TERMS_URL)
                }
            }
        } else {
            FooterAction(false, "Privacy") {
                openUrl(context, PRIVACY_URL)
            }
            FooterAction(false, "Terms") {
                openUrl(context, TERMS_URL)
            }
        }
    }
}

/**
 * Picks the Compose Text on touch and the TV Text otherwise, with the same small style in both.
 */
@Composable private fun FooterLabel(isTouchDevice: Boolean, text: String) {
    if (isTouchDevice) Text(text = text, style = FfType.small)
    else androidx.tv.material3.Text(text = text, style = FfType.small)
}

@Composable
fun FooterAction(isTouchDevice: Boolean, label: String, onClick: () -> Unit) {
    if (isTouchDevice) {
        // clickable comes before padding, so the padded 12dp is part of the tap area, and
        // fillMaxWidth makes the whole row tappable.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 12.dp),
            style = FfType.body.copy(color = Ff.ink)
        )
    } else Button(onClick = onClick) {
        androidx.tv.material3.Text(text = label, style = FfType.button)
    }
}

/**
 * Unlike FooterAction, the touch text is not full width, so two links fit in one Row.
 */
@Composable private fun FooterLink(isTouchDevice: Boolean, label: String, onClick: () -> Unit) {
    if (isTouchDevice) {
        Text(
            text = label,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 12.dp),
            style = FfType.small.copy(color = Ff.muted)
        )
    } else Button(onClick = onClick) {
        androidx.tv.material3.Text(text = label, style = FfType.button)
    }
}

/**
 * On touch devices, asks once for an in-app review when ReviewTrigger says
 * enough sessions have completed. Does nothing on TV.
 */
@Composable fun QuietReviewPrompt(isTouchDevice: Boolean) {
    if (!isTouchDevice) return
    val context = LocalContext.current
    // Keyed on context, so a new context builds a new store.
    val store = remember(context) { SettingsStore(context) }
    // The Unit key means the check runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (!ReviewTrigger.shouldAsk(store.completedSessions, store.reviewRequested)) return@LaunchedEffect
        // The flag is set before the activity lookup, so it is recorded even when no activity is
        // found and no review is shown.
        store.reviewRequested = true
        context.findActivity()?.let { InAppReview.launch(it) }
    }
}
