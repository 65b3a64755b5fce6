package com.syrino.ringtone.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeUtils {
    /**
     * Encodes content as a width x height QR code; errorCorrection is L, M, Q or H, margin the
     * quiet zone in modules. Returns null when the content can't be encoded.
     */
    fun createQRCodeBitmap(
        content: String, width: Int, height: Int, charset: String,
        errorCorrection: String, margin: String, colorBlack: Int, colorWhite: Int
    ): Bitmap? {
        if (content.isEmpty() || width <= 0 || height <= 0) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to charset,
                EncodeHintType.ERROR_CORRECTION to errorCorrection,
                EncodeHintType.MARGIN to margin
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            val pixels = IntArray(width * height) { matrix[it % width, it / width].let { black -> if (black) colorBlack else colorWhite } }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            null
        }
    }
}
