package com.syrino.ringtone.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.syrino.ringtone.utils.PxUtils

/**
 * A SeekBar whose track ends are rounded.
 */
class RoundCornerSeekBar : AppCompatSeekBar {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, androidx.appcompat.R.attr.seekBarStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        clipToRoundCorner(PxUtils.dip2px(context, 2f).toFloat())
    }
}
