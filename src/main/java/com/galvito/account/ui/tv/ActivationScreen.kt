package com.galvito.account.ui.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The "activate this TV" screen: the link code, its countdown and a QR code.
 *
 * Pure presentation over [ActivationUiState].
 */
@Composable
fun ActivationScreen(
    state: ActivationUiState,
    modifier: Modifier = Modifier,
    notice: String? = null,
) {
    // The background is applied before the inset padding, so the near-opaque scrim also covers the
    // system-bar areas while the content stays inside them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xEE000000))
            // Nothing starts under the safe drawing area
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(56.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── Left: instructions + the code ──------------------------
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Activate GalviTo",
                    color = Color.White,
                    fontSize = 34.sp,
                )
                // Optional notice shown above the current status
                if (notice != null) {
                    // This spacer is added only with the notice, so the gap above the status stays
                    // 20dp when there is none.
                    Spacer(Modifier.height(12.dp))
                    Text(text = notice, color = Color(0xFFE8A33D), fontSize = 17.sp)
                }
                Spacer(Modifier.height(20.dp))

                // This when must stay exhaustive over ActivationUiState. Creating and Linked are
                // matched by equality, the others by type.
                when (state) {
                    ActivationUiState.Creating -> {
                        Text(
                            text = "Getting a code…",
                            color = Color(0xFFCCCCCC),
                            fontSize = 20.sp,
                        )
                    }

                    is ActivationUiState.Failed -> {
                        Text(
                            text = state.message,
                            color = Color(0xFFE8A33D),
                            fontSize = 20.sp,
                        )
                    }

                    ActivationUiState.Linked -> {
                        Text(
                            text = "This TV is linked.",
                            color = Color(0xFF7ED09B),
                            fontSize = 20.sp,
                        )
                    }

                    is ActivationUiState.Waiting -> WaitingDetail(state)
                }
            }

            // ── Right: the QR --------------------------------------------
            if (state is ActivationUiState.Waiting) {
                Spacer(Modifier.width(48.dp))
                // The QR and its leading spacer exist only while waiting, so other states leave no
                // gap on the right.
                QrPanel(
                    url = linkUrlFor(state.code),
                    contentDescription =
                    "QR code linking to GalviTo with code ${formatLinkCode(state.code)}",
                )
            }
        }
    }
}

/**
 * The link code in large type next to its countdown, followed by
 * instructions for linking from a phone.
 */
@Composable
private fun WaitingDetail(waiting: ActivationUiState.Waiting) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A six-character code shows as "ABC-123". Any other length is shown unchanged.
        Text(
            text = formatLinkCode(waiting.code),
            modifier = Modifier
                .background(
                    Color(0x22FFFFFF),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 28.dp, vertical = 14.dp),
            color = Color.White,
            fontSize = 72.sp,
        )
        Spacer(Modifier.width(20.dp))
        // The label is recomputed whenever a new Waiting state arrives with a different
        // remainingMs.
        Text(
            text = ActivationCountdown.label(waiting.remainingMs),
            color = Color(0xFF888888),
            fontSize = 16.sp,
        )
    }
    Spacer(Modifier.height(28.dp))
    Text(
        text = "On your phone open GalviTo → Link a TV → enter this code",
        color = Color(0xFFCCCCCC),
        fontSize = 20.sp,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        text = "Or scan the code with your phone camera. This screen updates " +
            "by itself once you have.",
        color = Color(0xFF888888),
        fontSize = 15.sp,
    )
}

/**
 * A QR code for [url] on a white rounded panel, with [caption] below it.
 * The bitmap is generated once per URL (see [QrCodes]); nothing is shown
 * if generation fails.
 */
@Composable
fun QrPanel(
    url: String,
    contentDescription: String,
    caption: String = "Scan me",
) {
    // Keyed on the URL, so the bitmap is rebuilt only when the code changes, not on every
    // countdown tick. QrCodes.bitmap may return null.
    val bitmap = remember(url) { QrCodes.bitmap(url, QR_SIZE_PX) }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // On a null bitmap the whole panel is skipped, caption included, leaving an empty column
        // rather than a broken image.
        if (bitmap != null) {
            // Padding comes after the background, so the white fill surrounds the code with an 8dp
            // light margin for scanners. The 480px bitmap is drawn at 240dp.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(240.dp)
                    .background(Color.White, shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .padding(8.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = caption,
                color = Color(0xFF888888),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Pixel size of the generated QR bitmap; it is drawn at 240dp. */
internal const val QR_SIZE_PX = 480

/** "ABC123" → `ABC-123` for easier reading; a code of any other length is shown as is. */
internal fun formatLinkCode(code: String): String =
    if (code.length == 6) "${code.take(3)}-${code.drop(3)}" else code

/**
 * What the QR points at: a linking page URL carrying the code, so a plain
 * phone camera can open it.
 */
fun linkUrlFor(code: String): String =
    "https://tvlink.example/link?code=$code"
