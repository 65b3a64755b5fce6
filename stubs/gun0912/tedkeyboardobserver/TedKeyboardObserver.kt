// Stand-in for gun0912's TedKeyboardObserver (not served): reports the soft keyboard showing or hiding.
package gun0912.tedkeyboardobserver

import android.app.Activity
import android.graphics.Rect

class TedKeyboardObserver(private val activity: Activity) {
    fun listen(listener: (Boolean) -> Unit) {
        val root = activity.window.decorView
        var shown = false
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val isShow = root.height - visible.bottom > root.height * 0.15
            if (isShow != shown) {
                shown = isShow
                listener(isShow)
            }
        }
    }
}
