/*
 * Draws a growing strip of level bars. refreshView reduces a byte buffer to one averaged sample,
 * then asks for a new layout and a redraw. The next onDraw turns that sample into one vertical
 * bar, placed one step to the right of the previous bar. Bars collect in drawLinesData and are all
 * redrawn on every frame until clearView resets them. startX, the x of the newest bar, also sets
 * the measured width, so the view grows wider as bars are added.
 */
package com.syrino.ringtone.module.enjoy.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.ScreenUtils

@Suppress("PrivatePropertyName")
class AudioRecordView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private lateinit var mPaint: Paint
    private var screenWidth = 0
    private var startX = 0f
    private var startY = 0f
    private var inputBytes = byteArrayOf()
    private val barWidth = 5.0f
    private val barMargin = 10.0f
    private var weight = 5
    private var drawLinesData = mutableListOf<Float>()
    /**
     * The width keeps half a screen plus two bar steps past the newest bar. With a 1080 px screen,
     * startX is 555 after the first bar, so the width is 555 + 540 + 30 = 1125.
     */
    private val recordViewWidth
        get() = (startX + screenWidth / 2 + 2 * (barWidth + barMargin)).toInt()

    init {
        init(context)
    }

    private fun init(context: Context) {
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = barWidth
        mPaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        screenWidth = ScreenUtils.getScreenWidth(context)
        startX = (screenWidth / 2).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val linesData = mutableListOf<Float>()
        if (inputBytes.isNotEmpty()) {
            mPaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
            // The sample byte times weight gives half the bar's height. An average of 20 draws a
            // bar from height/2 - 100 to height/2 + 100.
            val inputData = inputBytes[0] * weight
            startX += barMargin + barWidth
            startY = (height / 2 - inputData).toFloat()
            val stopY = (height / 2 + inputData).toFloat()
            linesData.addAll(listOf(startX, startY, startX, stopY))
            // Clearing the sample makes each sample add exactly one bar. Later redraws only
            // repaint the stored lines.
            inputBytes = byteArrayOf()
        }
        drawLinesData.addAll(linesData)
        canvas?.drawLines(drawLinesData.toFloatArray(), mPaint)
        var dashedStartX = startX
        mPaint.color = ContextCompat.getColor(context, R.color.colorBlack40)
        val point = screenWidth / 2
        // Draws screenWidth/2 + 1 short ticks on the centre line, one bar step apart. They start
        // one step past the newest bar.
        for (i in 0..point) {
            dashedStartX += barMargin + barWidth
            canvas?.drawLines(floatArrayOf(dashedStartX, (height / 2 - 1).toFloat(), dashedStartX, (height / 2 + 1).toFloat()), mPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(recordViewWidth, measuredHeight)
    }

    fun refreshView(bytes: ByteArray) {
        // An empty array averages to NaN, which toInt turns into 0, so it adds a bar of zero
        // height. requestLayout is needed because the measured width depends on startX, which
        // grows.
        inputBytes = byteArrayOf(bytes.average().toInt().toByte())
        requestLayout()
        invalidate()
    }

    fun getScrollViewWidth() = startX

    fun clearView() {
        drawLinesData.clear()
        startX = (screenWidth / 2).toFloat()
        inputBytes = byteArrayOf()
        invalidate()
    }

}
