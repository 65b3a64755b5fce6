package com.syrino.ringtone.module.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

/**
 * Draws the last audio bytes it was given as bars mirrored about the middle line.
 */
class CustomHiFiVisualizer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var rawAudioBytes: ByteArray? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 3f
    }

    fun setRawAudioBytes(bytes: ByteArray) {
        rawAudioBytes = bytes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bytes = rawAudioBytes ?: return
        if (bytes.isEmpty()) return
        val step = width.toFloat() / bytes.size
        val middle = height / 2f
        for (i in bytes.indices) {
            val half = abs(bytes[i].toInt()) / 128f * middle
            val x = i * step + step / 2
            canvas.drawLine(x, middle - half, x, middle + half, paint)
        }
    }
}
