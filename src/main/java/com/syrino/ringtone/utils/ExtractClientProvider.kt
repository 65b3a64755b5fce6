/*
 * Builds a new OkHttpClient on every invoke that logs full request and response bodies and follows
 * redirects.
 */
package com.syrino.ringtone.utils

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

// OkHttpClient for HTTP connection
private object ExtractClientProvider : () -> OkHttpClient {
  override fun invoke(): OkHttpClient {
    val builder = OkHttpClient.Builder()
    val logging = HttpLoggingInterceptor()
    logging.level = HttpLoggingInterceptor.Level.BODY
    builder.addInterceptor(logging)
    builder.followRedirects(true)

    return builder.build()
  }
}
