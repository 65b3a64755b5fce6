/*
 * Sends app analytics events to Firebase Analytics and, in most overloads, also forwards a
 * matching record to a backend logger. One lazily created instance, reached through get(), holds
 * the FirebaseAnalytics handle. Each log overload turns a FireBaseEvent into an event name with
 * eventToString, attaches the current account id as USER_ID plus music, page or duration details,
 * and logs it. The forwarding overloads then launch a coroutine on the main dispatcher that maps
 * the same event to an Action and the page string to a Channel. Events or pages with no mapping
 * fall back to UNKNOWN values.
 */
package com.syrino.ringtone.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FireBaseUtils private constructor() {

    /**
     * Built once, when the single instance is constructed, from the application object
     * RingtoneApplication.INSTANCE.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(RingtoneApplication.INSTANCE)

    /**
     * Only events with a backend counterpart get their own Action; events such as PLAY,
     * NEXT_TRACK, SHUFFLE or STAY_TIME fall to Action.UNKNOWN, and UPLOAD_MUSIC becomes
     * Action.UPLOAD.
     */
    private fun eventToAction(key: FireBaseEvent): Action {
        return when (key) {
            FireBaseEvent.CLICK -> Action.CLICK
            FireBaseEvent.PLAY_TIME -> Action.PLAY_TIME
            FireBaseEvent.FAVORITE -> Action.FAVORITE
            FireBaseEvent.UNFAVORITE -> Action.UNFAVORITE
            FireBaseEvent.SHARE -> Action.SHARE
            FireBaseEvent.REPEAT_ONE -> Action.REPEAT_ONE
            FireBaseEvent.RINGTONE -> Action.RINGTONE
            FireBaseEvent.DOWNLOAD -> Action.DOWNLOAD
            FireBaseEvent.UPLOAD_MUSIC -> Action.UPLOAD
            FireBaseEvent.COMMENT -> Action.COMMENT
            FireBaseEvent.COMMENT_FAVORITE -> Action.COMMENT_FAVORITE
            FireBaseEvent.EXPOSURE -> Action.EXPOSURE
            FireBaseEvent.REFRESH -> Action.REFRESH
            FireBaseEvent.AUTO_PLAY -> Action.AUTO_PLAY
            else -> Action.UNKNOWN
        }
    }

    /**
     * Branches are tried in order and the first substring hit wins, so "hotCommentPage" gives HOT,
     * not MUSIC_PAGE. An empty page, as passed by the overloads without a page, matches nothing
     * and gives UNKNOWN.
     */
    private fun pageToChannel(key: String): Channel {
        return when {
            key.contains("MusicList") -> Channel.DISCOVER
            key.contains("dailyRecommend") -> Channel.DAILY_RECOMMEND
            key.contains("editorChoice") -> Channel.EDITOR
            key.contains("hot") -> Channel.HOT
            // Only the first letter is case-insensitive: "UserUploadList" matches here, "UPLOAD"
            // does not.
            key.contains("[uU]pload".toRegex()) -> Channel.USER_UPLOAD
            key.contains("[cC]ollection".toRegex()) -> Channel.USER_COLLECTION
            key.contains("[cC]omment".toRegex()) -> Channel.MUSIC_PAGE
            else -> Channel.UNKNOWN
        }

    }

    /**
     * Returned names equal the enum names; events not listed, UPLOAD_MUSIC among them, are logged
     * under "UNKNOWN".
     */
    private fun eventToString(key: FireBaseEvent): String {
        return when (key) {
            FireBaseEvent.EXPOSURE -> "EXPOSURE"
            FireBaseEvent.EXPOSURE_COUNT -> "EXPOSURE_COUNT"
            FireBaseEvent.CLICK -> "CLICK"
            FireBaseEvent.PLAY_TIME -> "PLAY_TIME"
            FireBaseEvent.PLAY -> "PLAY"
            FireBaseEvent.NEXT_TRACK -> "NEXT_TRACK"
            FireBaseEvent.REPEAT_ONE -> "REPEAT_ONE"
            FireBaseEvent.REPEAT -> "REPEAT"
            FireBaseEvent.SHUFFLE -> "SHUFFLE"
            FireBaseEvent.FAVORITE -> "FAVORITE"
            FireBaseEvent.UNFAVORITE -> "UNFAVORITE"
            FireBaseEvent.DOWNLOAD -> "DOWNLOAD"
            FireBaseEvent.RINGTONE -> "RINGTONE"
            FireBaseEvent.SHARE -> "SHARE"
            FireBaseEvent.STAY_TIME -> "STAY_TIME"
            FireBaseEvent.REFRESH -> "REFRESH"
            FireBaseEvent.COMMENT -> "COMMENT"
            FireBaseEvent.COMMENT_FAVORITE -> "COMMENT_FAVORITE"
            FireBaseEvent.AUTO_PLAY -> "AUTO_PLAY"
            FireBaseEvent.CHOOSE_FILTER -> "CHOOSE_FILTER"
            FireBaseEvent.BANNER_EDITOR_CHOICE -> "BANNER_EDITOR_CHOICE"
            FireBaseEvent.BANNER_MOYIN_FACTORY -> "BANNER_MOYIN_FACTORY"
            FireBaseEvent.BANNER_CREATOR -> "BANNER_CREATOR"
            FireBaseEvent.BANNER_EVENT_INTRODUCTION -> "BANNER_EVENT_INTRODUCTION"
            FireBaseEvent.BANNER_EVENT_CONTRIBUTION -> "BANNER_EVENT_CONTRIBUTION"
            else -> "UNKNOWN"
        }
    }

    /**
     * A workId of zero or below is sent as the string "NULL"; a workId of 42 is sent as "42". The
     * page is sent both as the PAGE parameter and, through pageToChannel, as the backend channel.
     */
    fun log(key: FireBaseEvent, music: PepperWork, page: String) {
        val keyString = eventToString(key)
        val parameter = ParametersBuilder().apply {
            param("MUSIC_ID", if (music.workId > 0) music.workId.toString() else "NULL")
            param("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
            param("PAGE", page)
        }
        mFirebaseAnalytics.logEvent(keyString, parameter.bundle)
        // GlobalScope ties the backend call to no lifecycle; log returns before the call finishes,
        // and the Firebase event has already been logged whatever the outcome of this call.
        GlobalScope.launch(Dispatchers.Main) {
            BaseBackendLogUtils.logToBackend(eventToAction(key), pageToChannel(page), music)
        }
    }

    /**
     * Sends the same parameters as the page overload of log, but makes no backend call.
     */
    fun logWithoutBackend(key: FireBaseEvent, music: PepperWork, page: String) {
        val keyString = eventToString(key)
        val parameter = ParametersBuilder().apply {
            param("MUSIC_ID", if (music.workId > 0) music.workId.toString() else "NULL")
            param("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
            param("PAGE", page)
        }
        mFirebaseAnalytics.logEvent(keyString, parameter.bundle)
    }

    /**
     * A null music counts as workId 0, so MUSIC_ID becomes "NULL". No PAGE parameter is sent, and
     * the backend channel always resolves to UNKNOWN from the empty page.
     */
    fun log(key: FireBaseEvent, music: PepperWork?) {
        val keyString = eventToString(key)
        val workId = music?.workId ?: 0L
        val bundle = Bundle().apply {
            putString("MUSIC_ID", if (workId > 0) workId.toString() else "NULL")
            putString("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
        }
        mFirebaseAnalytics.logEvent(keyString, bundle)
        GlobalScope.launch(Dispatchers.Main) {
            BaseBackendLogUtils.logToBackend(eventToAction(key), pageToChannel(""), music)
        }
    }

    /**
     * The duration goes to Firebase as a string under PLAY_DURATION and to the backend as the raw
     * Long. No unit is set here.
     */
    fun log(key: FireBaseEvent, music: PepperWork?, playDuration: Long) {
        val keyString = eventToString(key)
        val workId = music?.workId ?: 0L
        val bundle = Bundle().apply {
            putString("MUSIC_ID", if (workId > 0) workId.toString() else "NULL")
            putString("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
            putString("PLAY_DURATION", playDuration.toString())
        }
        mFirebaseAnalytics.logEvent(keyString, bundle)
        GlobalScope.launch(Dispatchers.Main) {
            BaseBackendLogUtils.logToBackend(eventToAction(key), pageToChannel(""), music, playDuration)
        }
    }

    /**
     * Sends no music details. The backend receives only the action and the channel.
     */
    fun log(key: FireBaseEvent, page: String) {
        val keyString = eventToString(key)
        val bundle = Bundle().apply {
            putString("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
        }
        mFirebaseAnalytics.logEvent(keyString, bundle)
        GlobalScope.launch(Dispatchers.Main) {
            BaseBackendLogUtils.logToBackend(eventToAction(key), pageToChannel(page))
        }
    }

    /**
     * Writes USER_ID into the caller's own Bundle, replacing any value already under that key. No
     * backend call is made.
     */
    fun log(key: FireBaseEvent, value: Bundle) {
        value.putString("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
        mFirebaseAnalytics.logEvent(eventToString(key), value)
    }

    /**
     * Uses the given string as the event name as is, bypassing eventToString.
     */
    fun log(key: String, value: Bundle) {
        value.putString("USER_ID", AccountUtils.getCurrentAccountId(RingtoneApplication.INSTANCE).toString())
        mFirebaseAnalytics.logEvent(key, value)
    }

    companion object {
        // Lazily created on first access.
        private var instance: FireBaseUtils? = null
            get() {
                // Creates the instance on the first read and returns that same object on every
                // later read.
                if (field == null) {
                    field = FireBaseUtils()
                }
                return field
            }

        fun get(): FireBaseUtils {
            // The getter above never returns null, so the !! here does not throw.
            return instance!!
        }
    }
}
