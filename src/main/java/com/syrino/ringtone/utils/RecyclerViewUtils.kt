package com.syrino.ringtone.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator

/**
 * The item animator and the spacing decorations of the app's lists. Sizes are in dp.
 */
object RecyclerViewUtils {

    // Callers read it both as a property and as getFadeInUpAnimator().
    @get:JvmName("fadeInUpAnimator")
    val fadeInUpAnimator: FadeInUpAnimator get() = FadeInUpAnimator()

    fun getFadeInUpAnimator(): FadeInUpAnimator = FadeInUpAnimator()

    fun getDefaultItemDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 16, 4, 16, 4)

    fun getMoreActionItemDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 4, 8, 4, 8)

    fun getCommentDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 0, 6, 0, 6)

    fun getPlaylistItemDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 16, 0, 16, 0)

    fun getUploadDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 16, 6, 16, 6)

    // The filter row scrolls horizontally.
    fun getFilterDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 6, 0, 6, 0)

    fun getFilterListDecoration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 16, 6, 16, 6)

    // The grid of sound effects.
    fun getTestDuration(context: Context): RecyclerView.ItemDecoration = SpaceDecoration(context, 6, 6, 6, 6)

    private class SpaceDecoration(context: Context, left: Int, top: Int, right: Int, bottom: Int) :
        RecyclerView.ItemDecoration() {
        private val space = Rect(
            PxUtils.dip2px(context, left.toFloat()), PxUtils.dip2px(context, top.toFloat()),
            PxUtils.dip2px(context, right.toFloat()), PxUtils.dip2px(context, bottom.toFloat())
        )

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(space)
        }
    }
}
