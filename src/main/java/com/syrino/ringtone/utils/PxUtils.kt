package com.syrino.ringtone.utils

import android.content.Context

object PxUtils {
    fun dip2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun sp2px(context: Context, sp: Float): Float = sp * context.resources.displayMetrics.scaledDensity
}
