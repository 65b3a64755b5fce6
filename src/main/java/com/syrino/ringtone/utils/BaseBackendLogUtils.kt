/*
 * Builds statistics log records and sends them to the backend through logApi.logStatisticalData.
 * Each public logToBackend overload drops Action.UNKNOWN and hands off to the matching private
 * createLog. createLog packs the current account id, a work id and RecommendPoints into a
 * BackendLog, then turns it into single-line Base64 of its JSON. The overloads without a work take
 * the work and position from the shared PlayCtrlViewModel at the moment of the call. The overload
 * with a work uses only the work and stayTime it is given.
 */
package com.syrino.ringtone.utils

import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.interfaces.LogApi
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.BackendLog
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.log.OtherPoints
import com.syrino.ringtone.model.log.RecommendPoints
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel

object BaseBackendLogUtils {

    /**
     * Created once when the object is first initialized, and reused for every upload.
     */
    private val logApi = ApiClient.createService(LogApi::class.java)

    /**
     * A getter, so each log carries the account that is current when the log is built, not when
     * the object was created.
     */
    private val accountId: Long
        get() = AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE)

    /**
     * 当前播放的曲子
     */
    private val playCtrlViewModel: PlayCtrlViewModel =
        ViewModelProvider(RingtoneApplication.INSTANCE).get(PlayCtrlViewModel::class.java)
    /**
     * Read through the view model on every access, so each log describes whatever work is playing
     * at the moment it is built.
     */
    private val nowPlayingPepperWork
        get() = playCtrlViewModel.nowPlayingPepperWork

    /**
     * 当前播放的时间
     */
    private val playTime
        get() = playCtrlViewModel.mediaPosition.value

    /**
     * 只有动作和渠道的
     */
    suspend fun logToBackend(action: Action, channel: Channel) {
        // UNKNOWN actions are dropped here, so no request is built or sent for them.
        if (action == Action.UNKNOWN) return

        logApi.logStatisticalData(
            createLog(
                action,
                channel
            )
        )
    }

    /**
     * 有动作但是没有曲子的
     */
    suspend fun logToBackend(action: Action, channel: Channel, otherPoints: OtherPoints) {
        if (action == Action.UNKNOWN) return

        logApi.logStatisticalData(
            createLog(
                action,
                channel,
                otherPoints
            )
        )
    }

    /**
     * 有动作有曲子的情况
     */
    suspend fun logToBackend(
        action: Action,
        channel: Channel,
        work: PepperWork?,
        stayTime: Long = 0L
    ) {
        if (action == Action.UNKNOWN) return

        logApi.logStatisticalData(
            if (channel == Channel.UNKNOWN && work != null) {
                createLog(
                    action,
                    work.channel,
                    work,
                    stayTime
                )
            } else {
                createLog(
                    action,
                    channel,
                    work,
                    stayTime
                )
            }
        )
    }

    /**
     * Fills the record from the currently playing work. If nothing is playing, workId becomes 0,
     * bucket and rank become -1, and matchType and algorithm are empty. stayTime here carries the
     * player's media position, or 0 when it has no value.
     */
    private fun createLog(
        action: Action,
        channel: Channel
    ): String {
        return BackendLog(
            accountId,
            nowPlayingPepperWork?.workId ?: 0,
            recommendPoints = RecommendPoints(
                action = action,
                channel = channel,
                timestamp = System.currentTimeMillis(),
                matchType = nowPlayingPepperWork?.matchType ?: "",
                bucket = nowPlayingPepperWork?.bucket ?: -1,
                stayTime = playTime ?: 0,
                rank = nowPlayingPepperWork?.rank ?: -1,
                algorithm = nowPlayingPepperWork?.algorithm ?: ""
            )
        ).toJson().toByteArray().run {
            // Base64.DEFAULT 会插入换行，需要去掉
            Base64.encodeToString(this, Base64.DEFAULT).replace("\n", "")
        }
    }

    /**
     * Same as the two-argument form, but also attaches otherPoints as the third constructor
     * argument.
     */
    private fun createLog(
        action: Action,
        channel: Channel,
        otherPoints: OtherPoints
    ): String {
        return BackendLog(
            accountId,
            nowPlayingPepperWork?.workId ?: 0,
            otherPoints,
            recommendPoints = RecommendPoints(
                action = action,
                channel = channel,
                timestamp = System.currentTimeMillis(),
                matchType = nowPlayingPepperWork?.matchType ?: "",
                bucket = nowPlayingPepperWork?.bucket ?: -1,
                stayTime = playTime ?: 0,
                rank = nowPlayingPepperWork?.rank ?: -1,
                algorithm = nowPlayingPepperWork?.algorithm ?: ""
            )
        ).toJson().toByteArray().run {
            // Base64.DEFAULT 会插入换行，需要去掉
            Base64.encodeToString(this, Base64.DEFAULT).replace("\n", "")
        }
    }

    /**
     * Uses the passed work instead of the playing one, so logs can describe a work that is not
     * being played. stayTime is taken from the caller as given.
     */
    private fun createLog(
        action: Action,
        channel: Channel,
        work: PepperWork?,
        stayTime: Long = 0L
    ): String {
        return BackendLog(
            accountId,
            work?.workId ?: 0,
            recommendPoints = RecommendPoints(
                action = action,
                channel = channel,
                timestamp = System.currentTimeMillis(),
                matchType = work?.matchType ?: "",
                bucket = work?.bucket ?: -1,
                stayTime = stayTime,
                rank = work?.rank ?: -1,
                algorithm = work?.algorithm ?: ""
            )
        ).toJson().toByteArray().run {
            // Base64.DEFAULT 会插入换行，需要去掉
            Base64.encodeToString(this, Base64.DEFAULT).replace("\n", "")
        }
    }
}
