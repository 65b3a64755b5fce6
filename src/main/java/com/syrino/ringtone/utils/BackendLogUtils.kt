/*
 * Sends one statistics event to the backend and exposes the outcome as LiveData. The page overload
 * of log first maps a page string to a Channel with pageToChannel. Both overloads then have
 * createFullParams pack the action, account, work fields and a timestamp into a RecommendPoint,
 * turn it into JSON and Base64-encode it. That string is posted under the statisticalData key.
 */
package com.syrino.ringtone.utils

import android.content.Context
import android.util.Base64

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.LogApi
import com.syrino.ringtone.model.backendlog.RecommendPoint
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork

import kotlinx.coroutines.Dispatchers

private const val ANDROID_PLATFORM = 2

object BackendLogUtils {
    /**
     * Created once, when the object is first used, and shared by every log call.
     */
    private val logApi: LogApi = ApiClient.createService(LogApi::class.java)

    fun log(context: Context, action: Action, channel: Channel, pepperWork: PepperWork? = null):
            LiveData<Resource<Pair<Any?, Any?>>> {
        // The block runs on the IO dispatcher only once the returned LiveData has an active
        // observer, so a caller that never observes it sends nothing.
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val statisticalData = createStatisticalData(context, action, channel, pepperWork)
                val response = logApi.logStatisticalDataWithExt(
                    hashMapOf("statisticalData" to statisticalData)
                )
                // A response code of 0 counts as success and carries result and ext. Any other
                // code surfaces the server message, and any thrown exception becomes a generic
                // network error string.
                if (response.code == 0) emit(Resource.success(Pair(response.result, response.ext)))
                else emit(Resource.error(response.message.toString()))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error)))
            }
        }
    }

    fun log(context: Context, action: Action, page: String, pepperWork: PepperWork? = null):
            LiveData<Resource<Pair<Any?, Any?>>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val statisticalData = createStatisticalData(context, action, pageToChannel(page), pepperWork)
                val response = logApi.logStatisticalDataWithExt(
                    hashMapOf("statisticalData" to statisticalData)
                )
                if (response.code == 0) emit(Resource.success(Pair(response.result, response.ext)))
                else emit(Resource.error(response.message.toString()))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error)))
            }
        }
    }

    fun createStatisticalData(context: Context, action: Action, channel: Channel, pepperWork: PepperWork?): String {
        return createFullParams(context, action, channel, pepperWork)
    }

    private fun createFullParams(context: Context, action: Action, channel: Channel, pepperWork: PepperWork?, stayTime: Long = 0): String {
        // An account id of -1 is sent as 0. Without a work, workId is 0, rank is -1 and the text
        // fields are empty, while bucket becomes the string "null" because toString is called on a
        // null value.
        val recommendPoint = RecommendPoint(
            action.id,
            AccountUtils.getCurrentAccountId(context).let { if (it == -1L) 0 else it },
            null,
            pepperWork?.workId ?: 0,
            ANDROID_PLATFORM,
            channel = channel.id,
            timestamp = System.currentTimeMillis(),
            stayTime = stayTime,
            matchType = pepperWork?.matchType ?: "",
            bucket = pepperWork?.bucket.toString(),
            algo = pepperWork?.algorithm ?: "",
            rank = pepperWork?.rank ?: -1
        )
        val baseInfoJson = recommendPoint.toJson()
        // Base64.DEFAULT wraps its output with line breaks, so they are stripped to keep the
        // payload on one line.
        return Base64.encodeToString(baseInfoJson.toByteArray(), Base64.DEFAULT).replace("\n", "")
            .also {
                LogUtils.d("Base Info: $baseInfoJson \n $it")
            }
    }

    fun pageToChannel(page: String): Channel {
        // Checks run in order and the first match wins, so a page containing both "hot" and
        // "Upload" maps to HOT. The first four checks are case-sensitive.
        return when {
            page.contains("MusicList") -> Channel.DISCOVER
            page.contains("dailyRecommend") -> Channel.DAILY_RECOMMEND
            page.contains("editorChoice") -> Channel.EDITOR
            page.contains("hot") -> Channel.HOT
            "[uU]pload".toRegex() in page -> Channel.USER_UPLOAD
            "[cC]ollection".toRegex() in page -> Channel.USER_COLLECTION
            "[cC]omment".toRegex() in page -> Channel.MUSIC_PAGE
            else -> Channel.UNKNOWN
        }
    }
}
