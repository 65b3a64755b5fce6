package com.syrino.ringtone.api

import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.interfaces.ExtractApi
import com.syrino.ringtone.api.interfaces.FilterApi
import com.syrino.ringtone.api.interfaces.LogApi
import com.syrino.ringtone.utils.SharedPrefsUtils
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun testChannelSendsEveryCallToTheSetAddress() = runBlocking {
        MockWebServer().use { server ->
            repeat(3) { server.enqueue(MockResponse().setBody("{}")) }
            val context = RingtoneApplication.INSTANCE
            SharedPrefsUtils.putBoolean("key_debug_channel_enabled", true, context)
            SharedPrefsUtils.putString(ApiClient.KEY_DEBUG_CHANNEL_URL, server.url("/api.bifrost/").toString(), context)

            ApiClient.createService(LogApi::class.java).logStatisticalData("launch")
            ApiClient.createService(FilterApi::class.java).download("vocal", "a.wav").close()
            ApiClient.createService(ExtractApi::class.java).extract(url = "https://v.douyin.com/x")

            assertEquals("/api.bifrost/log/PublishStatisticalData?statisticalData=launch", server.takeRequest().path)
            assertEquals("/api/magic_factory/download", server.takeRequest().path)
            assertEquals("/jiexi", server.takeRequest().path)
        }
    }
}
