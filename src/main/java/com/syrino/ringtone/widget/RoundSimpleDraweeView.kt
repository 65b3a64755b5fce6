package com.syrino.ringtone.widget

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.utils.PxUtils

/**
 * A SimpleDraweeView with round corners. Glide may load into it too, so the corners come from the
 * view's outline, not from Fresco's rounding params.
 */
class RoundSimpleDraweeView : SimpleDraweeView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        clipToRoundCorner(PxUtils.dip2px(context, 8f).toFloat())
    }
}
