// Stand-in for Android Compose's Bitmap.asImageBitmap(): copies an android.graphics.Bitmap's
// pixels into a skia image that desktop Compose draws.
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

/** The bitmap's pixels as an image Compose can draw. */
fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val argb = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    // Android's ARGB ints become bytes in skia's N32 order: blue, green, red, alpha.
    val bytes = ByteArray(argb.size * 4)
    argb.forEachIndexed { i, c ->
        bytes[i * 4] = (c and 0xFF).toByte()
        bytes[i * 4 + 1] = (c shr 8 and 0xFF).toByte()
        bytes[i * 4 + 2] = (c shr 16 and 0xFF).toByte()
        bytes[i * 4 + 3] = (c ushr 24).toByte()
    }
    val info = ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL)
    return org.jetbrains.skia.Image.makeRaster(info, bytes, width * 4).toComposeImageBitmap()
}
