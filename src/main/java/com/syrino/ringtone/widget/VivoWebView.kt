/*
 * Builds a WebView whose context comes from createConfigurationContext with an empty Configuration
 * on API 17 and newer; older versions pass the caller's context through unchanged.
 */
package com.syrino.ringtone.widget

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class VivoWebView : WebView {
    companion object {
        private fun getFixedContext(context: Context): Context {
            // createConfigurationContext exists only from API 17, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= 17) {
                return context.createConfigurationContext(Configuration())
            }
            return context
        }
    }

    constructor(context: Context) : super(getFixedContext(context))
    constructor(context: Context, attr: AttributeSet) : super(getFixedContext(context), attr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(getFixedContext(context), attrs, defStyleAttr)
}
