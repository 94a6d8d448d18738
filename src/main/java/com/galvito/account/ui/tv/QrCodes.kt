package com.galvito.account.ui.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR codes for the activation screen. */
object QrCodes {
    /** A black-on-white QR code of [content], [sizePx] square; null if it cannot be made. */
    fun bitmap(content: String, sizePx: Int): Bitmap? = try {
        // A one-module quiet zone keeps the code large on the screen and still readable.
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        // Row by row: pixel i is at column i % size, row i / size.
        val pixels = IntArray(sizePx * sizePx) { i ->
            if (matrix[i % sizePx, i / sizePx]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        Log.w("FFAccount", "could not make a QR code: ${e.message}")
        null
    }
}
