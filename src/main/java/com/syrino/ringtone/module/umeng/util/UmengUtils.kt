package com.syrino.ringtone.module.umeng.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

object UmengUtils {
    private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"

    /**
     * The alias type the account id is bound under; settings deletes it under the same type.
     */
    const val ALIAS_TYPE = "account_id"

    fun initializeUmengPush(application: Application) {
        UMConfigure.init(application, UMENG_APP_KEY, getChannel(application), UMConfigure.DEVICE_TYPE_PHONE, UMENG_MESSAGE_SECRET)
        PushAgent.getInstance(application).register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String?) {
                LogUtils.d("umeng device token: $deviceToken")
            }

            override fun onFailure(s: String?, s1: String?) {
                LogUtils.e("umeng register failed: $s $s1")
            }
        })
    }

    /**
     * Binds the logged-in account id as the push alias, so the server can push to this account.
     */
    fun bindUmengPushUserInfo(activity: Activity) {
        val accountId = AccountUtils.getCurrentAccountId(activity)
        if (accountId != -1L) {
            PushAgent.getInstance(activity).setAlias(accountId.toString(), ALIAS_TYPE) { success, message ->
                LogUtils.d("umeng alias $accountId bound: $success $message")
            }
        }
    }

    private fun getChannel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("MARKET_CHANNEL") ?: "official"
}
