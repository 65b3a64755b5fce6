package com.syrino.ringtone.utils

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.gildor.coroutines.okhttp.await

// The most redirects followed for one url, as OkHttp's own redirect handling allows
private const val MAX_REDIRECTS = 20

// Follows redirects manually, updating the request and the url as it goes
private suspend fun followRedirectUrl(
  okHttpClient: OkHttpClient,
  request: Ref.ObjectRef<Request>,
  url: Ref.ObjectRef<String>
) {
  var response = okHttpClient.newCall(request.element!!).await()
  var retry = response.isRedirect // only the first response decides whether to start following
  var redirects = 0
  while (retry && response.headers["Location"] != null && redirects++ < MAX_REDIRECTS) {
    var extractedUrl: String = response.headers["Location"]!!
    if (extractedUrl.startsWith("/")) {
      if (extractedUrl.startsWith("//")) { // protocol-relative location
        extractedUrl = "https:$extractedUrl"
      } else { // path relative to the previous host
        // The prefix comes from the URL of the network request that got this response; without a
        // match the location stays relative.
        ExtractUtils.URL_BASE_REGEX.find(response.networkResponse?.request?.url.toString())?.let {
          extractedUrl = it.value + extractedUrl
        }
      }
    }

    // stop once the location points back to the same url
    if (url.element == extractedUrl) retry = false
    url.element = extractedUrl

    val cookie = response.headers["Set-Cookie"]
    // Each hop sends a fresh GET with a fixed desktop user agent; earlier request headers are not
    // carried over.
    request.element = ExtractUtils.userAgent(
      Request.Builder().get().url(extractedUrl),
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.61 Safari/537.36"
    ).build()
    // The loop ends when a response has no Location, right after refetching a repeated url, or
    // after MAX_REDIRECTS hops.
    response.close()
    response = okHttpClient.newCall(request.element!!).await()
  }
  response.close()
}
