package com.syrino.ringtone.widget

import android.content.Context
import android.util.AttributeSet
import com.syrino.ringtone.utils.PxUtils
import eightbitlab.com.blurview.BlurView

/**
 * A BlurView with round corners.
 */
class RoundBlurView : BlurView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        clipToRoundCorner(PxUtils.dip2px(context, 12f).toFloat())
    }
}
