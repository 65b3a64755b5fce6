/*
 * Loads the page in the shared WebView and reads the first title element's h1 text into name.
 */
package com.syrino.ringtone.utils

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

private suspend fun extractBilibiliName(
  newAddress: String,
  name: Ref.ObjectRef<String?>
) {
  // 使用js获取名称
  ExtractUtils.webView.loadUrl(newAddress)
  // Fixed two-second wait before the script runs, with no load check.
  delay(2000)
  name.element = ExtractUtils.extractUrl(
    ExtractUtils.webView,
    """document.getElementsByClassName("title")[0].getElementsByTagName("h1")[0].innerText.toString()
"""
  )
}
