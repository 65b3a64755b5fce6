/*
 * Applies a Gaussian blur to a bitmap using a RenderScript intrinsic on four-channel 8-bit pixels.
 */
package com.syrino.ringtone.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object BlurUtils {

    fun rsBlur(context: Context, source: Bitmap, radius: Int): Bitmap {
        val rs = RenderScript.create(context)
        val input = Allocation.createFromBitmap(rs, source)
        // The output allocation has the same type as the input, so the result can be copied
        // straight back into the source bitmap.
        val output = Allocation.createTyped(rs, input.type)
        val script = ScriptIntrinsicBlur.create(
            rs,
            Element.U8_4(rs)
        )
        script.setInput(input)
        script.setRadius(radius.toFloat()) // (0 < radius <= 25)
        script.forEach(output)
        // The source bitmap is overwritten in place and returned, so the caller gets back the same
        // object it passed in.
        output.copyTo(source)
        rs.destroy()
        return source
    }
}
