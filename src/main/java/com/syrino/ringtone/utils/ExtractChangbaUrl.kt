/*
 * Loads a Changba page in the shared WebView, then reads the first video element's src into
 * address and the song-name text into name, in that order.
 */
package com.syrino.ringtone.utils

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

private suspend fun extractChangbaUrl(
  url: String,
  address: Ref.ObjectRef<String?>,
  name: Ref.ObjectRef<String?>
) {
  ExtractUtils.webView.loadUrl(url)
  delay(2000) // 等待加载完成
  address.element = ExtractUtils.extractUrl(
    ExtractUtils.webView,
    """document.getElementsByTagName("video")[0].src.toString()
"""
  )
  // Throws if the script gave null, since address is forced non-null here.
  address.element = address.element!!.replace("http://", "https://") // https优先
  name.element = ExtractUtils.extractUrl(
    ExtractUtils.webView,
    """document.getElementsByClassName("song-name")[0].innerText.toString()
"""
  )
  LogUtils.d("EXTRACT: address is ${address.element} name is ${name.element}")
}
