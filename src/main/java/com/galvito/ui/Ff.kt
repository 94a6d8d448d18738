/*
 * Holds the app's palette, corner shapes, spacing and text styles, and passes them to material3.
 * FfTheme maps the Ff colours into a dark colour scheme. FfType and the two button-colour
 * functions read Ff directly, so a colour changed in Ff reaches both themed components and those
 * styled by hand. Ff and FfType are objects, so their values are built once and shared by every
 * screen.
 */
package com.galvito.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's colours, shapes and spacing: light text on a dark navy ground, amber for actions. */
object Ff {
    val ground = Color(0xFF0E1A33)
    val surface = Color(0xFF182A4D)
    val line = Color(0xFF3D5078)
    val ink = Color(0xFFF3F5FA)
    val inkMuted = Color(0xFFB9C3D8)
    val muted = Color(0xFF98A5C0)
    val accent = Color(0xFFFFB547)
    val onAccent = Color(0xFF221600)
    val teal = Color(0xFF5ED3C7)
    val error = Color(0xFFFF7A70)

    val buttonShape = RoundedCornerShape(12.dp)
    val cardShape = RoundedCornerShape(16.dp)

    val gap = 12.dp
    val cardPadding = 20.dp
    val screenPadding = 24.dp
}

/** The app's text styles. */
object FfType {
    /**
     * Every style carries its own colour, so text styled from here keeps the Ff palette even
     * outside FfTheme; only bodyMuted and small use something other than ink.
     */
    val display = TextStyle(color = Ff.ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    val title = TextStyle(color = Ff.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(color = Ff.ink, fontSize = 15.sp)
    val bodyMuted = TextStyle(color = Ff.inkMuted, fontSize = 15.sp)
    val small = TextStyle(color = Ff.muted, fontSize = 13.sp)
    val button = TextStyle(color = Ff.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

/** A material3 theme with the dark scheme built from [Ff]. */
@Composable
fun FfTheme(content: @Composable () -> Unit) {
    // Only these nine slots are set, and every other slot keeps the darkColorScheme default, so a
    // component that reads an unset slot such as tertiary does not get an Ff colour.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Ff.accent,
            onPrimary = Ff.onAccent,
            secondary = Ff.teal,
            background = Ff.ground,
            onBackground = Ff.ink,
            surface = Ff.surface,
            onSurface = Ff.ink,
            outline = Ff.line,
            error = Ff.error,
        ),
        content = content,
    )
}

/** Filled accent button. */
@Composable
fun ffPrimaryButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = Ff.accent, contentColor = Ff.onAccent)

/** Low-key button: surface fill, ink text. */
@Composable
fun ffQuietButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = Ff.surface, contentColor = Ff.ink)
