/*
 * Holds shared constants and a helper that starts an activity from an intent, showing a toast
 * instead of crashing when nothing handles it.
 */
package com.syrino.ringtone.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import com.syrino.ringtone.R

@Suppress("MemberVisibilityCanBePrivate")
class AppUtils {
    companion object {
        val QQ_APP_ID = "YOUR_QQ_APP_ID"

        val TYPE_USER_CANCELED: Int = 0
        val TYPE_BIND_SUCCESS: Int = 1
        val TYPE_BIND_CONFLICT: Int = 2
        val TYPE_UNKNOWN: Int = -1
        val TYPE_USER_DENIED: Int = -4
        val TYPE_NETWORK_ERROR: Int = -2

        fun startExternalActivity(intent: Intent?, context: Context) {
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                ToastUtils.show(context, R.string.activity_not_found)
            }
        }
    }
}
