package com.syrino.ringtone.api

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.utils.SharedPrefsUtils
import okhttp3.Dispatcher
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
     * Read on every access, but retrofit captures it once on first use. Toggling the debug flag
     * only takes effect after a process restart.
     */
    val API_ENDPOINT: String
        get() = if (SharedPrefsUtils.getBoolean("key_debug_channel_enabled", false, RingtoneApplication.INSTANCE))
            API_TEST_BASE_URL else API_BASE_URL

    fun <T> createService(tClass: Class<T>): T {
        return retrofit.create(tClass)
    }

    internal val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    private val retrofit: Retrofit by lazy {
        Log.i("AppClient", "Creating Retrofit Client")
        val builder = Retrofit.Builder()
        builder.baseUrl(API_ENDPOINT)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))

        val dispatcher = Dispatcher()
        // Asynchronous calls through this client run one at a time, and the rest queue in order.
        dispatcher.maxRequests = 1

        val httpLoggingInterceptor = HttpLoggingInterceptor()

        builder.client(
            okHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30,TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .dispatcher(dispatcher)
                .build()
        )
            .build()
    }
}
