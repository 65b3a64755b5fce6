/*
 * Shows toasts on the main thread and keeps one shared toast, so each new message cancels the one
 * before it. Every overload ends in the String-and-duration version, and the short duration is the
 * default.
 */
package com.syrino.ringtone.utils

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToastUtils {
    companion object {
        val scope = CoroutineScope(Dispatchers.Main)
        private var mToast: Toast? = null

        fun show(context: Context, resId: Int) {
            show(context, resId, Toast.LENGTH_SHORT)
        }

        fun show(
            context: Context,
            resId: Int,
            time: Int
        ) {
            show(context, context.getString(resId), time)
        }

        fun show(context: Context?, content: String?) {
            show(context, content, Toast.LENGTH_SHORT)
        }

        fun show(
            context: Context?,
            content: String?,
            time: Int
        ) {
            scope.launch {
                mToast?.cancel()
                // Uses the application context when one is reachable and otherwise falls back to
                // the given context, which may be null.
                mToast = Toast.makeText(context?.applicationContext ?: context, content, time)
                mToast!!.show()
            }
        }
    }
}
