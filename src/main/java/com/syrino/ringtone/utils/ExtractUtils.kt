/*
 * Pulls a title and a media address out of shared text that carries a link to one of several video
 * or audio sites. parseContent takes the first link matched by URL_REGEX, classifies it through
 * Website.getWebsite, hands it to one site parser, and wraps the resulting (title, address) pair
 * in a Resource. The parsers share one redirect-following OkHttpClient and one lazily built
 * WebView with JavaScript on. Every WebView step switches to Dispatchers.Main, and each parser
 * installs its own webViewClient on that shared instance, replacing the previous one. A failed
 * step is caught and printed, so a parser returns whatever title and address it had set so far,
 * possibly both empty.
 */
package com.syrino.ringtone.utils

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.Resource
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.gildor.coroutines.okhttp.await

object ExtractUtils {
    /**
     * Values are sent as a plain "authority" request header, through the authority() extension or
     * the WebView header maps; they do not choose which host is contacted.
     */
    private const val AUTHOTIRY_HUOSHAN = "share.huoshan.com"
    private const val AUTHORITY_TIKTOK = "v.douyin.com"
    private const val AUTHORITY_PIPIX = "h5.pipix.com"
    private const val AUTHORITY_CHANGBA = "changba.com"

    /**
     * GraphQL endpoint queried with the ids taken from the redirected share link
     * to look up the play url and caption of the work.
     */
    private const val KUAISHOU_QUERY_URL = "https://live.kuaishou.com/m_graphql"
    /**
     * A raw string template whose two %s are filled by String.format in parseKuaiShou, principalId
     * first and photoId second; each ${'$'} produces a literal dollar sign for the GraphQL
     * variables.
     */
    private const val KUAISHOU_QUERY_PAYLOAD = """{
    "operationName": "FeedQuery",
    "variables": {
        "principalId": "%s",
        "photoId": "%s"
    },
    "query": "query FeedQuery(${'$'}principalId: String, ${'$'}photoId: String) {\n  feedById(principalId: ${'$'}principalId, photoId: ${'$'}photoId) {\n    currentWork {\n      id\n      thumbnailUrl\n      poster\n      workType\n      type\n      useVideoPlayer\n      imgUrls\n      imgSizes\n      magicFace\n      musicName\n      caption\n      location\n      liked\n      onlyFollowerCanComment\n      relativeHeight\n      timestamp\n      width\n      height\n      counts {\n        displayView\n        displayLike\n        displayComment\n        __typename\n      }\n      user {\n        id\n        eid\n        name\n        avatar\n        __typename\n      }\n      expTag\n      playUrl\n      __typename\n    }\n    status\n    errMsg\n    __typename\n  }\n}\n"
}"""

    // 模拟手机浏览器
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.113 Mobile Safari/537.36"
    /**
     * Desktop user agent, used for redirect lookups, the shared WebView and the GraphQL query;
     * USER_AGENT above is the mobile one.
     */
    private const val WEB_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.61 Safari/537.36"

    /**
     * Because redirects are followed, networkResponse.request.url of a response is the URL of the
     * last hop, which most parsers take as the media address; the 5 second limit covers connecting
     * only.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS) // 连接超时
            .followRedirects(true)
            .build()
    }

    /**
     * Created on first access with the application context; callers touch it only inside
     * withContext(Dispatchers.Main) because a WebView must be used on the main thread.
     */
    internal val webView: WebView by lazy {
        val webView = WebView(RingtoneApplication.INSTANCE)
        webView.settings.javaScriptEnabled = true
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.userAgentString = WEB_USER_AGENT
        webView
    }

    /**
     * Uses a separate client with redirects off, so the response is the first hop itself and its
     * Location header names the next URL instead of being followed.
     */
    internal suspend fun getRedirectUrl(path: String): String {
        var redirectUrl = ""
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS) // 连接超时
            .followRedirects(false)
            .build()
        val request = Request.Builder()
            .get()
            .url(path)
            .userAgent(WEB_USER_AGENT)
            .build()
        withContext(Dispatchers.Main) {
            try {
                val response = client.newCall(request).await()
                // With redirects off, this is the Location of the single hop made, else its url; a missing network
                // response becomes the text "null", and a failed call leaves "".
                redirectUrl = response.header("Location") ?: "${response.networkResponse?.request?.url}"
                response.close()
                LogUtils.d("EXTRACT: redirect url is $redirectUrl")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return redirectUrl
    }

    internal val URL_REGEX =
        Regex("https?://(?:[-\\w.]|(?:%[\\da-fA-F]{2}))+[^\\u4e00-\\u9fa5\\s]+[\\w-_/?&=#%:]{0}")
    internal val URL_BASE_REGEX = Regex("(http|https)://(www.)?(\\w+(\\.)?)+")

    /**
     * The result is UNKNOWN when content holds no link; otherwise the first link decides it.
     */
    fun contentType(content: String): Website {
        val matchResult = URL_REGEX.find(content)
        return matchResult?.value?.let {
            Website.getWebsite(it)
        } ?: Website.UNKNOWN
    }

    /**
     * The liveData block runs on Dispatchers.IO and emits exactly one Resource: an error when
     * there is no link or when both parts of the pair are empty, and success otherwise, even if
     * only one part is filled.
     */
    fun parseContent(sharedContent: String): LiveData<Resource<Pair<String, String>>> = liveData(Dispatchers.IO) {
        val url = URL_REGEX.find(sharedContent)
        if (url == null) {
            emit(Resource.error("No url found in the shared content"))
        } else {
            // url.value is itself a full match, so contentType finds the same link again. Both
            // Kuaishou kinds go to the same parser.
            val res = when (contentType(url.value)) {
                Website.TIKTOK -> parseTicTok(url.value)
                Website.BILIBILI -> parseBilibili(url.value)
                Website.HUOSHAN -> parseHuoshan(url.value)
                Website.KUAISHOU, Website.KUAISHOULITE -> parseKuaishoujisu(url.value)
                Website.PIPIX -> parsePipix(url.value)
                Website.CHANGBA -> parseChangba(url.value)
                Website.UNKNOWN -> Pair("", "")
            }
            if (res.first == "" && res.second == "") {
                emit(Resource.error("No audio found"))
            } else {
                emit(Resource.success(res))
            }
        }
    }

    /**
     * Works in three steps. Follow the share link to its final URL, load that URL in the WebView
     * to get a title, then request it again with the mobile user agent and keep that final URL as
     * the address.
     */
    internal suspend fun parseTicTok(url: String): Pair<String, String> {
        var title = ""
        var address = ""
        val request = Request.Builder()
            .get()
            .authority(AUTHORITY_TIKTOK)
            .url(url)
            .build()
        try {
            val response = client.newCall(request).await()
            address = "${response.networkResponse?.request?.url}"
            response.close()
            LogUtils.d("EXTRACT: address is $address ")
            val mapH = mapOf(
                "User-Agent" to USER_AGENT
            )
            withContext(Dispatchers.Main) {
                title = webView.apply {
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            view?.let {
                                if (it.isEnabled) {
                                    // evaluateJavascript passes back a JSON-encoded value, so a
                                    // string arrives wrapped in double quotes; substring(1, length
                                    // - 1) removes them, turning "\"Song\"" into Song. This
                                    // assignment happens only when the page finishes loading.
                                    it.evaluateJavascript("document.title") { res ->
                                        if (!res.isNullOrEmpty()) {
                                            title = res.substring(1, res.length - 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }.loadUrl(address, mapH).let {
                    // loadUrl returns at once, so this is the title the WebView holds at that
                    // moment.
                    webView.title ?: ""
                }
            }
            // The address is replaced by the final URL reached with the mobile user agent.
            val mobileRequest = Request.Builder()
                .get()
                .userAgent(USER_AGENT)
                .url(address)
                .build()
            val res = client.newCall(mobileRequest).await()
            address = "${res.networkResponse?.request?.url}"
            res.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title to address
    }

    /**
     * Follows the share link, reads the photoId and userId query parameters of the final URL, then
     * posts the GraphQL query and reads data.feedById.currentWork. A missing parameter is sent as
     * an empty string.
     */
    internal suspend fun parseKuaiShou(url: String): Pair<String, String> {
        var title = ""
        var address = ""
        val request = Request.Builder()
            .get()
            .userAgent(USER_AGENT)
            .url(url)
            .build()
        try {
            val response = client.newCall(request).await()
            val parsedUri = Uri.parse("${response.networkResponse?.request?.url}")
            response.close()
            val photoId = parsedUri.getQueryParameter("photoId") ?: ""
            val principalId = parsedUri.getQueryParameter("userId") ?: ""

            // toRequestBody is called without a media type, so the JSON content type comes only
            // from the header added below.
            val requestBody = String.format(KUAISHOU_QUERY_PAYLOAD, principalId, photoId).toRequestBody()
            val queryRequest = Request.Builder()
                .method("POST", requestBody)
                .userAgent(WEB_USER_AGENT)
                .url(KUAISHOU_QUERY_URL)
                .addHeader("content-type", "application/json")
                .build()
            val queryResponse = client.newCall(queryRequest).await()

            val jsonString = queryResponse.body?.string()
            jsonString?.let { string -> LogUtils.d("Kuaishou json response:${string}") }

            jsonString?.let { json ->
                val jsonObject = JSONObject(json)
                val data = jsonObject.optJSONObject("data")
                val feedById = data?.optJSONObject("feedById")
                val currentWork = feedById?.optJSONObject("currentWork")
                // optString returns "" when the key is absent, which leaves address empty and
                // triggers the image-based fallback below.
                currentWork?.optString("playUrl")?.let { encodedUrl ->
                    address = encodedUrl
                }
                currentWork?.optString("caption")?.let { string ->
                    title = string
                }
                // Without a play url, the audio url is derived from the first image url
                if (address == "" && currentWork != null) {
                    currentWork.optJSONArray("imgUrls")?.get(0)?.let { imageUrl ->
                        Regex("(?<=\\.)(.*)(?=_0)").find(imageUrl.toString())?.value?.let { value ->
                            address = "https://js2.$value.m4a"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title to address
    }

    /**
     * The address is the final redirect URL. The title is the WebView title read right after
     * loading that URL with authority and mobile user agent headers, with every '/' and '"'
     * removed.
     */
    internal suspend fun parsePipix(url: String): Pair<String, String> {
        var title = ""
        var address = ""
        val request = Request.Builder()
            .get()
            .authority(AUTHORITY_PIPIX)
            .url(url)
            .build()
        try {
            // use closes the response after the whole block, including the WebView step.
            client.newCall(request).await().use {
                address = "${it.networkResponse?.request?.url}"
                withContext(Dispatchers.Main) {
                    mapOf(
                        "authority" to AUTHORITY_PIPIX,
                        "User-Agent" to USER_AGENT
                    ).let { mapH ->
                        title = webView.apply {
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    view?.let {
                                        if (it.isEnabled) {
                                            it.evaluateJavascript("document.title") { res ->
                                                if (!res.isNullOrEmpty()) {
                                                    title = res.substring(1, res.length - 1)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }.loadUrl(address, mapH).let { webView.title ?: "" }
                            .replace("[\\/\"]".toRegex(), "")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title to address
    }

    /**
     * The title is always "huoshan_" plus a timestamp, whatever the page says. The page is loaded
     * only with images blocked, and nothing is read back from it.
     */
    internal suspend fun parseHuoshan(url: String): Pair<String, String> {
        var address = ""
        val request = Request.Builder()
            .get()
            .authority(AUTHOTIRY_HUOSHAN)
            .url(url)
            .build()
        try {
            client.newCall(request).await().use {
                address = "${it.networkResponse?.request?.url}"
                withContext(Dispatchers.Main) {
                    mapOf(
                        "authority" to AUTHOTIRY_HUOSHAN
                    ).let { mapH ->
                        webView.apply {
                            // This setting stays on the shared WebView and carries into later
                            // loads by the other parsers.
                            settings.blockNetworkImage = true
                        }.loadUrl(address, mapH)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "huoshan_${StringUtils.getTimeStamp()}" to address
    }

    /**
     * Handles both Kuaishou site kinds. It works like parsePipix but sends only the mobile user
     * agent, blocks images, and leaves the title uncleaned.
     */
    internal suspend fun parseKuaishoujisu(url: String): Pair<String, String> {
        var title = ""
        var address = ""
        val request = Request.Builder()
            .get()
            .userAgent(USER_AGENT)
            .url(url)
            .build()
        try {
            client.newCall(request).await().use {
                address = "${it.networkResponse?.request?.url}"

                withContext(Dispatchers.Main) {
                    mapOf(
                        "User-Agent" to USER_AGENT
                    ).let { mapH ->
                        title = webView.apply {
                            settings.blockNetworkImage = true
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    view?.let {
                                        if (it.isEnabled) {
                                            it.evaluateJavascript("document.title") { res ->
                                                if (!res.isNullOrEmpty()) {
                                                    title = res.substring(1, res.length - 1)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }.loadUrl(address, mapH).let { webView.title ?: "" }
                        LogUtils.d("EXTRACT: address is $address title is $title")
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return title to address
    }


    /**
     * Uses no HTTP client. The URL is loaded straight into the WebView, and address first takes
     * webView.url as it stands when loadUrl returns. Once the page finishes, a script reads the
     * src of the last audio element inside #j_c_play together with document.title, and returns
     * them as "src#title".
     */
    internal suspend fun parseChangba(url: String): Pair<String, String> {
        var title = ""
        var address = ""
        try {
            val mapH = mapOf(
                "authority" to AUTHORITY_CHANGBA,
                "User-Agent" to USER_AGENT
            )
            withContext(Dispatchers.Main) {
                address = webView.apply {
                    settings.blockNetworkImage = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            view?.let {
                                if (it.isEnabled) {
                                    it.evaluateJavascript(
                                        """
                                    function retrieve(){
                                        var audios = document.getElementById("j_c_play").getElementsByTagName("audio")
                                        var audio = audios[audios.length - 1]
                                        var title = document.title
                                        if(title == '') {
                                            console.log(title + audio.getAttribute("src"))
                                            setTimeout(retrieve, 1000);
                                            return;
                                        }
                                        return audio.getAttribute("src") + "#" + title
                                    }
                                retrieve()""".trimIndent()
                                    ) { res ->
                                        if (!res.isNullOrEmpty()) {
                                            res.substring(
                                                1,
                                                res.length - 1
                                            ).also { content ->
                                                LogUtils.d("EXTRACT: result = $content")
                                                val pivot = content.indexOf('#')
                                                title = content.substring(
                                                    content.indexOf(
                                                        '#'
                                                    ) + 1
                                                )
                                                address = content.substring(
                                                    0,
                                                    pivot
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }.loadUrl(url).let { webView.url ?: "" }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title to address
    }

    /**
     * Starts from a timestamp title. It fetches the page with the mobile user agent, takes the
     * quoted text after "video_url: " from the HTML, then loads the final page URL in the WebView
     * for a better title.
     */
    internal suspend fun parseBilibili(url: String): Pair<String, String> {
        var title = "bilibili_${StringUtils.getTimeStamp()}"
        var address = ""
        val request = Request.Builder()
            .get()
            .userAgent(USER_AGENT)
            .url(url)
            .build()
        try {
            client.newCall(request).await().let {
                // The lazy (.*?) stops at the first closing quote after video_url.
                val matchResult = it.body?.string()?.let { body -> "video_url: ('(.*?)')".toRegex().find(body) }
                matchResult?.value?.let { value ->
                    val openQuote = value.indexOf('\'')
                    val closeQuote = value.lastIndexOf('\'')
                    address = value.substring(openQuote + 1, closeQuote)
                    LogUtils.d("Extract: $address")
                    address = "https:$address"
                }
                // it.request is the request that produced the final response, so this is the URL
                // reached after redirects.
                val resolvedUrl = it.request.url.toString()
                withContext(Dispatchers.Main) {
                    webView.apply {
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                view?.let {
                                    if (it.isEnabled) {
                                        it.evaluateJavascript("document.title") { res ->
                                            if (!res.isNullOrEmpty()) {
                                                // The leading quote and everything from one
                                                // character before the last '_' are dropped. "\"Clip
                                                // _bilibili\"" has its last '_' at index 6, and
                                                // substring(1, 5) gives "Clip".
                                                title = res.substring(
                                                    1,
                                                    res.lastIndexOf('_') - 1
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }.loadUrl(resolvedUrl)
                }
            }
            LogUtils.d("EXTRACT: address is $address name is $title")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title to address
    }

    /**
     * header() replaces any earlier User-Agent value and returns the same builder, so it can be
     * chained.
     */
    internal fun Request.Builder.userAgent(userAgent: String): Request.Builder {
        header("User-Agent", userAgent)
        return this
    }

    /**
     * This wrapper and the extension above have the same JVM signature, Request.Builder plus
     * String, so the wrapper needs a separate JVM name.
     */
    @JvmName("userAgentOf")
    internal fun userAgent(builder: Request.Builder, userAgent: String) = builder.userAgent(userAgent)

    /**
     * Sets a header literally named "authority", replacing any earlier value.
     */
    private fun Request.Builder.authority(authority: String): Request.Builder {
        header("authority", authority)
        return this
    }

    /**
     * Suspends until the WebView hands back the JSON-encoded result of the script, then resumes
     * with it unchanged. It must be called on the main thread, like any WebView use.
     */
    internal suspend fun WebView.evaluateJavascriptSuspend(javascript: String): String {
        return suspendCoroutine { cont ->
            this.evaluateJavascript(javascript) {
                cont.resume(it)
            }
        }
    }

    internal suspend fun WebView.extractUrl(script: String): String {
        val result = this.evaluateJavascriptSuspend(script)
        LogUtils.d("Extract from WebView: $result")
        val openQuote = result.indexOf('\"')
        val closeQuote = result.lastIndexOf('\"')
        return result.substring(openQuote + 1, closeQuote)
    }

    @JvmName("extractUrlOf")
    internal suspend fun extractUrl(webView: WebView, script: String) = webView.extractUrl(script)

    /**
     * Returns the first link matched by URL_REGEX, or null when the text has none.
     */
    fun getLinkFromShareContent(sharedContent: String): String? {
        val matchResult = URL_REGEX.find(sharedContent)
        return matchResult?.value
    }
}
