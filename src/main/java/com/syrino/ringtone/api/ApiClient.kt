/*
 * Singleton that lazily builds one Retrofit client and hands out service proxies through
 * createService. The base URL is production unless a debug preference is on; then it is the test
 * URL stored in preferences, or the default test URL. Retrofit fixes its base URL when first
 * built, so an interceptor rewrites each request's scheme, host and port at call time. Reading
 * preferences needs RingtoneApplication.INSTANCE, so no call may come before the application's
 * onCreate.
 */
package com.syrino.ringtone.api

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.utils.SharedPrefsUtils
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    private const val API_BASE_URL = "https://api.ringtones.example/api.bifrost/"
    private const val API_TEST_BASE_URL = "http://203.0.113.10:10080/api.bifrost/"

    /**
     * The test channel's address; API_TEST_BASE_URL when nothing is stored.
     */
    const val KEY_DEBUG_CHANNEL_URL = "key_debug_channel_url"

    /**
     * Read from preferences on every access, so switching the flag takes effect on the next
     * request.
     */
    private val isTestChannel: Boolean
        get() = SharedPrefsUtils.getBoolean("key_debug_channel_enabled", false, RingtoneApplication.INSTANCE)

    /**
     * Read on every access, but retrofit captures it once on first use; on the test channel every
     * request, absolute URLs included, goes to the test address read at request time.
     */
    val API_ENDPOINT: String
        get() = if (isTestChannel)
            SharedPrefsUtils.getString(KEY_DEBUG_CHANNEL_URL, API_TEST_BASE_URL, RingtoneApplication.INSTANCE)!! else API_BASE_URL

    private val testChannelInterceptor = Interceptor { chain ->
        val request = chain.request()
        val base = retrofit.baseUrl()
        // With the flag off, requests to other hosts pass through untouched. Requests to the base
        // host are rewritten, which keeps them on production. With the flag on, every request is
        // rewritten, whatever its host.
        if (!isTestChannel && (request.url.scheme != base.scheme || request.url.host != base.host || request.url.port != base.port)) return@Interceptor chain.proceed(request)
        val endpoint = API_ENDPOINT.toHttpUrl()
        val url = request.url.newBuilder().scheme(endpoint.scheme).host(endpoint.host).port(endpoint.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    fun <T> createService(tClass: Class<T>): T {
        return retrofit.create(tClass)
    }

    internal val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    private val retrofit: Retrofit by lazy {
        Log.i("AppClient", "Creating Retrofit Client")
        val builder = Retrofit.Builder()
        // Scalars comes first, so String bodies are read as plain text before Gson sees them.
        builder.baseUrl(API_ENDPOINT)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))

        val dispatcher = Dispatcher()
        // Only queued async calls are limited: at most one runs at a time, and the rest wait.
        dispatcher.maxRequests = 1

        val httpLoggingInterceptor = HttpLoggingInterceptor()

        builder.client(
            okHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30,TimeUnit.SECONDS)
                .addInterceptor(testChannelInterceptor)
                .addInterceptor(httpLoggingInterceptor)
                .dispatcher(dispatcher)
                .build()
        )
            .build()
    }
}
