/*
 * Draws a list of amplitude values as vertical bars centred on the view's horizontal midline,
 * starting half a screen width from the left edge. setData swaps in new values and asks for a new
 * measure and draw, and onMeasure takes the view's width from the value count through
 * calculateViewWidth. refreshHighlightUI stores a pixel range that onDraw turns into bar indices:
 * bars inside the range get the highlight colour and the rest get the default colour. When both
 * ends of the range are zero, every bar is highlighted.
 */
package com.syrino.ringtone.module.upload.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.syrino.ringtone.R
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ScreenUtils

class WaveView : View {

    private lateinit var paint: Paint

    private lateinit var rectPaint: Paint

    /**
     * Holds one amplitude per bar; setData keeps the caller's list itself rather than a copy, so
     * later changes to that list show on the next draw.
     */
    private var pcmData: MutableList<Int> = ArrayList<Int>()


    private val barWidth = 5F


    private val barMargin = 10F


    /**
     * Multiplier from an amplitude value to half a bar's height in pixels.
     */
    private val weight = 15

    /**
     * Highlight bounds in pixels, counted from the first bar's slot; both at zero means there is
     * no selection.
     */
    private var startHighlight = 0F
    private var endHighlight = 0F

    private var rectangleStartX = 0F
    private var rectangleStartY = 0F
    private var rectangleEndX = 0F
    private var rectangleEndY = 0F

    /**
     * Read once at construction; both the left offset of the bars and the extra width depend on
     * it.
     */
    private var screenWidth = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The shorter constructors chain here, so init runs once per instance.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }


    private fun init(context: Context) {
        paint = Paint()
        paint.isAntiAlias = true   //抗锯齿
        paint.isDither = true //防抖动
        paint.strokeCap = Paint.Cap.ROUND  //设置画笔为圆头
        rectPaint = Paint()
        rectPaint.isAntiAlias = true   //抗锯齿
        rectPaint.isDither = true //防抖动
        rectPaint.color = ContextCompat.getColor(context, R.color.colorCropSelectedBackground)
        screenWidth = ScreenUtils.getScreenWidth(context)
        LogUtils.println("初始化宽度：$screenWidth")
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var startX: Float = (screenWidth / 2).toFloat()
        var stopX: Float = (screenWidth / 2).toFloat()
        paint.strokeWidth = barWidth
        for ((index, new) in pcmData.withIndex()) {
            // An amplitude of 4 gives 60 px above and below the midline; zero is raised to 1 so a
            // round-capped dot still shows.
            var actualHeight = new * weight
            if (actualHeight == 0) {
                actualHeight = 1
            }
            // Bars sit 15 px apart, so on a 1080 px screen index 3 lands at 540 + 45 + 5 = 590.
            startX =
                (screenWidth / 2).toFloat() + (index * (barMargin + barWidth)) + barWidth
            val startY = (height / 2).toFloat() - actualHeight.toFloat()
            stopX =
                (screenWidth / 2).toFloat() + (index * (barMargin + barWidth)) + barWidth
            val stopY = (height / 2).toFloat() + actualHeight.toFloat()
            val startHighlight = startHighlight
            val endHighlight = endHighlight
            if (startHighlight == 0F && endHighlight == 0F) {
                paint.color = ContextCompat.getColor(context, R.color.colorCropWaveHighlight)
            } else {
                // Bounds become indices through the 15 px pitch and exclude both ends: start 30
                // and end 90 give 2 and 6, so bars 3, 4 and 5 are highlighted.
                if (index > startHighlight / (barWidth + barMargin) && index < endHighlight / (barWidth + barMargin)) {
                    paint.color = ContextCompat.getColor(context, R.color.colorCropWaveHighlight)
                    if (rectangleStartX == 0F && rectangleStartY == 0F) {
                        rectangleStartX = startX
                        rectangleStartY = startY
                    }
                } else {
                    paint.color = ContextCompat.getColor(context, R.color.colorCropWaveDefault)
                }
            }
            canvas.drawLine(startX, startY, stopX, stopY, paint)
            if (index == pcmData.size - 1) {
                rectangleEndX = stopX
                rectangleEndY = stopY
            }
        }

        canvas.drawLine(
            startX + screenWidth / 2,
            0f,
            stopX + screenWidth / 2,
            0f,
            paint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val with = calculateViewWidth(pcmData.size)
        this.setMeasuredDimension(with, heightMeasureSpec)
    }

    fun setData(bytes: MutableList<Int>) {
        pcmData = bytes
        // The width follows the sample count, so the view is measured again before it redraws.
        requestLayout()
        invalidate()
    }

    //高亮效果，代表剪切效果
    fun refreshHighlightUI(start: Float, end: Float) {
        this.startHighlight = start
        this.endHighlight = end
        invalidate()
    }

    /**
     * The bar span minus the trailing margin, plus one screen width: 10 values on a 1080 px screen
     * give 150 - 10 + 1080 = 1220.
     */
    fun calculateViewWidth(count: Int): Int {
        return (count * (barWidth + barMargin) - barMargin).toInt() + screenWidth
    }

}
