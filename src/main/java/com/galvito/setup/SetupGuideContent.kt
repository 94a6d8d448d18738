/*
 * Shows a fixed four-step setup guide as a vertical list, each row holding a small canvas-drawn
 * icon, a numbered title and, unless compact, a grey body line. SetupStepsList walks SETUP_STEPS
 * in order and passes each step's number to StepIcon, which picks the drawing for that number. The
 * compact flag tightens the spacing, shrinks the title font and drops the bodies.
 */
package com.galvito.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Note text for the user about turning off autoplay so the next episode does not start twice.
 */
const val SETUP_AUTOPLAY_NOTE =
    "FamilyFilter plays the next episode itself, so you can switch off autoplay in " +
        "Stremio's settings to stop the two doubling up."

/**
 * The list order sets the display order, and each number chooses the icon in StepIcon. A fifth
 * step would also get the check mark, because every number above 3 falls into that branch.
 */
val SETUP_STEPS = listOf(
    SetupStep(1, "Open Stremio", "Start playing anything in Stremio."),
    SetupStep(2, "Open the Player menu", "Tap the player icon on the playback controls."),
    SetupStep(3, "Choose External player", "Pick External from the list (Exo / VLC / MPV / External)."),
    SetupStep(4, "Pick FamilyFilter, then Always", "Choose FamilyFilter in the chooser that opens, then tap Always so it stays the default."),
)

/** Simple plain-drawn icon for each setup step (no image assets). */
@Composable
private fun StepIcon(step: Int, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(40.dp)) {
        val stroke = Stroke(width = 3.dp.toPx())
        // All coordinates below are fractions of w and h, so each shape scales with the canvas.
        // For example, 0.38f of a 40dp width is 15.2dp.
        val w = size.width
        val h = size.height
        when (step) {
            1 -> { // play
                // With no radius or center given, the circle is centred and its radius is half the
                // smaller side, so the ring touches the canvas edges.
                drawCircle(tint, style = stroke)
                val tri = Path().apply {
                    moveTo(w * 0.38f, h * 0.28f)
                    lineTo(w * 0.38f, h * 0.72f)
                    lineTo(w * 0.74f, h * 0.5f)
                    close()
                }
                drawPath(tri, tint)
            }
            2 -> { // three lines with dots
                // The index shifts each dot right by 0.18 of the width, placing the dots at 0.32,
                // 0.50 and 0.68.
                listOf(0.3f, 0.5f, 0.7f).forEachIndexed { i, fraction ->
                    val y = h * fraction
                    drawLine(tint, Offset(w * 0.12f, y), Offset(w * 0.88f, y), strokeWidth = 3.dp.toPx())
                    // The dot radius is 1.5 times the 3dp line width, so 4.5dp.
                    drawCircle(tint, radius = 3.dp.toPx() * 1.5f, center = Offset(w * (0.32f + i * 0.18f), y))
                }
            }
            3 -> { // external-link box with arrow
                drawRoundRect(
                    tint,
                    topLeft = Offset(w * 0.12f, h * 0.35f),
                    size = Size(w * 0.45f, h * 0.4f),
                    style = stroke,
                )
                // This shaft and the next two lines all end at (0.85w, 0.25h), so together they
                // form an arrow pointing up and right out of the box.
                drawLine(tint, Offset(w * 0.55f, h * 0.55f), Offset(w * 0.85f, h * 0.25f), strokeWidth = 3.dp.toPx())
                drawLine(tint, Offset(w * 0.6f, h * 0.25f), Offset(w * 0.85f, h * 0.25f), strokeWidth = 3.dp.toPx())
                drawLine(tint, Offset(w * 0.85f, h * 0.25f), Offset(w * 0.85f, h * 0.5f), strokeWidth = 3.dp.toPx())
            }
            else -> { // 4: check
                drawCircle(tint, style = stroke)
                // The path is left open, with no close call, so it must be drawn with a stroke
                // style. A fill would shade the triangle under the tick.
                val check = Path().apply {
                    moveTo(w * 0.28f, h * 0.52f)
                    lineTo(w * 0.45f, h * 0.68f)
                    lineTo(w * 0.75f, h * 0.32f)
                }
                drawPath(check, tint, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/** The four steps, rendered as setup list items. [compact] hides the bodies. */
@Composable
fun SetupStepsList(compact: Boolean = false, tint: Color = Color(0xFF4CAF50)) {
    // Row spacing is 8dp in compact mode and 16dp otherwise.
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp)) {
        SETUP_STEPS.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                StepIcon(step = step.number, tint = tint)
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        "${step.number}. ${step.title}",
                        color = Color.White,
                        fontSize = if (compact) 13.sp else 16.sp,
                    )
                    // In compact mode the body is left out entirely rather than hidden, so each
                    // row is only as tall as its icon and title.
                    if (!compact) {
                        Text(step.body, color = Color(0xFFBBBBBB), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
