/*
 * Loads a page in the shared WebView, waits two seconds, then replaces address with the first
 * video element's src and name with the value of the first shareDesc element.
 */
package com.syrino.ringtone.utils

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun parseTicTok(
    address: Ref.ObjectRef<String>,
    headers: Map<String, String>,
    name: Ref.ObjectRef<String>
) {
    val webView = ExtractUtils.webView
    webView.loadUrl(address.element, headers)

    // Give the page time to load before running the scripts on it.
    delay(2_000)

    // Reads src directly off the video element, so this page needs no nested source lookup; the
    // log afterwards shows both extracted results.
    address.element = ExtractUtils.extractUrl(webView, "document.getElementsByTagName(\"video\")[0].src.toString()\n")
    name.element = ExtractUtils.extractUrl(webView, "document.getElementsByName(\"shareDesc\")[0].value.toString()\n")
    LogUtils.d("EXTRACT: address is ${address.element} name is ${name.element}")
}
