package com.syrino.ringtone.utils

import android.webkit.ValueCallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the suspended caller with the result of the evaluated JavaScript
private class EvaluateJavascriptCallback(private val continuation: Continuation<String?>) :
    ValueCallback<String?> {
  override fun onReceiveValue(rawData: String?) {
    // A continuation may resume only once, so a second callback would throw IllegalStateException.
    continuation.resume(rawData)
  }
}
