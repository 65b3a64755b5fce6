package com.syrino.ringtone.module.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R

/**
 * A 1px divider under each comment row (orientation 1, vertical) or beside each item (0,
 * horizontal), kept horizontalMargin px off both ends in the vertical case.
 */
class CommentItemDecoration(context: Context, private val orientation: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.colorCommentDivider) }

    private var horizontalMargin = 0

    fun setHorizontalMargin(margin: Int) {
        horizontalMargin = margin
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            if (orientation == RecyclerView.VERTICAL) {
                val y = child.bottom.toFloat()
                c.drawRect((parent.paddingLeft + horizontalMargin).toFloat(), y,
                    (parent.width - parent.paddingRight - horizontalMargin).toFloat(), y + 1, paint)
            } else {
                val x = child.right.toFloat()
                c.drawRect(x, child.top.toFloat(), x + 1, child.bottom.toFloat(), paint)
            }
        }
    }
}
