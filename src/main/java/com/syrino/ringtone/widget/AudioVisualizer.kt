package com.syrino.ringtone.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.ScreenUtils

/**
 * A scrolling waveform of bar heights, drawn from the horizontal screen centre like
 * module/upload/view/WaveView, with the bars between the highlight bounds (in px) highlighted.
 */
class AudioVisualizer : View {

    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        strokeCap = Paint.Cap.ROUND
    }

    private var data: List<Int> = ArrayList()

    private val barWidth = 5F

    private var barMargin = 10F

    private val weight = 15

    private var startHighlight = 0F
    private var endHighlight = 0F

    private val screenWidth = ScreenUtils.getScreenWidth(context)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.strokeWidth = barWidth
        val highlight = ContextCompat.getColor(context, R.color.colorCropWaveHighlight)
        val normal = ContextCompat.getColor(context, R.color.colorCropWaveDefault)
        for ((index, value) in data.withIndex()) {
            val halfHeight = (value * weight).coerceAtLeast(1).toFloat()
            val x = (screenWidth / 2).toFloat() + index * (barMargin + barWidth) + barWidth
            // No selection (both bounds 0) highlights every bar.
            paint.color = if (startHighlight == 0F && endHighlight == 0F ||
                index > startHighlight / (barWidth + barMargin) && index < endHighlight / (barWidth + barMargin)
            ) highlight else normal
            canvas.drawLine(x, height / 2 - halfHeight, x, height / 2 + halfHeight, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(calculateViewWidth(data.size), measuredHeight)
    }

    // The space between two bars, in px.
    fun setMargin(margin: Int) {
        barMargin = margin.toFloat()
        requestLayout()
    }

    fun setData(data: List<Int>) {
        this.data = data
        requestLayout()
        invalidate()
    }

    //高亮效果，代表剪切效果
    fun refreshHighlightUI(start: Float, end: Float) {
        startHighlight = start
        endHighlight = end
        invalidate()
    }

    fun calculateViewWidth(count: Int): Int {
        return (count * (barWidth + barMargin) - barMargin).toInt() + screenWidth
    }
}
