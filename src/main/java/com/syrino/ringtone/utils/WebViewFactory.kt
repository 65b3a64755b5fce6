/*
 * Exposes a function object whose each invoke builds a new WebView on the application instance
 * with JavaScript turned on.
 */
package com.syrino.ringtone.utils

import android.webkit.WebSettings
import android.webkit.WebView
import com.syrino.ringtone.RingtoneApplication

object WebViewFactory : () -> WebView {
    override fun invoke(): WebView {
        val webView = WebView(RingtoneApplication.INSTANCE)
        val webSettings: WebSettings = webView.settings
        // Without this, JavaScript evaluated in the view does not run.
        webSettings.javaScriptEnabled = true
        return webView
    }
}
