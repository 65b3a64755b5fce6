/*
 * Resolves a Huoshan link to a final media address in two stages. It loads the page in the shared
 * ExtractUtils web view and reads the first video element's src by script, then requests that src
 * over HTTP and keeps the URL reached after redirects.
 */
package com.syrino.ringtone.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.Request
import okhttp3.Response
import ru.gildor.coroutines.okhttp.await

suspend fun CoroutineScope.parseHuoshanAddress(initialAddress: String, headers: Map<String, String>): String {
    var address = initialAddress

    ExtractUtils.webView.loadUrl(address, headers)
    // The script runs after a fixed one-second wait, not on a page-load event.
    delay(1000)
    address = ExtractUtils.extractUrl(ExtractUtils.webView, "document.getElementsByTagName(\"video\")[0].src.toString()\n")
    LogUtils.d("Extract: $address")

    val request: Request = ExtractUtils.userAgent(Request.Builder().get().url(address), "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.113 Mobile Safari/537.36").build()
    val response: Response = ExtractUtils.client.newCall(request).await()
    // The final address is the one reached after redirects
    address = response.request.url.toString()
    // Only the final URL is needed, so the body is closed unread.
    response.close()
    LogUtils.d("Extract: huoshan final address $address")

    return address

}
