/*
 * Loads a page in the shared WebView with the given headers, waits one second, then overwrites the
 * caller's address and name refs with a video source URL and the page title read by scripts.
 */
package com.syrino.ringtone.utils

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun parsePipix(
    address : Ref.ObjectRef<String>,
    headers: Map<String, String>,
    name: Ref.ObjectRef<String>
) {
    val webView = ExtractUtils.webView
    webView.loadUrl(address.element, headers)

    // Give the page time to load before running the scripts on it.
    delay(1_000)

    // Reads the src of the first source element nested inside the first video element; the
    // incoming page URL in address is replaced here.
    address.element = ExtractUtils.extractUrl(webView, "document.getElementsByTagName(\"video\")[0].getElementsByTagName(\"source\")[0].src.toString()")
    LogUtils.d("Extract: " + address.element)
    name.element = ExtractUtils.extractUrl(webView, "document.getElementsByTagName(\"title\")[0].innerHTML.toString()")
}
