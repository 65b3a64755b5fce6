package com.syrino.ringtone.module.login.view

import com.google.gson.Gson
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.auth.QQInfo
import com.syrino.ringtone.module.login.viewmodel.RESP_NEED_BIND_PHONE
import com.syrino.ringtone.module.login.viewmodel.RESP_SUCCESS
import com.syrino.ringtone.utils.ToastUtils
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * Signs in with the QQ openid: 0 goes on like a phone login, 1 asks to bind a phone (type 2).
 */
class QqLoginListener(private val activity: LoginActivity) : IUiListener {
    override fun onComplete(response: Any?) {
        val qqInfo = Gson().fromJson(response.toString(), QQInfo::class.java)
        val auth = Auth("qq", "", qqInfo.openid, "", "", "", "", "")
        activity.loginViewModel.loginQQ(activity, auth).observe(activity) {
            when (it.status) {
                Status.SUCCESS -> when (it.data?.first) {
                    RESP_SUCCESS -> it.data.second?.needDetails?.let { needDetails ->
                        ToastUtils.show(activity, "登录成功")
                        activity.checkNeedPreferences(needDetails)
                    }
                    RESP_NEED_BIND_PHONE -> it.data.second?.let { authInfo ->
                        activity.startActivity(LoginActivity.newIntent(activity, TYPE_BIND_PHONE, authInfo.auth))
                        activity.finish()
                    }
                }
                Status.ERROR -> ToastUtils.show(activity, it.msg)
                else -> {}
            }
        }
    }

    override fun onError(error: UiError?) {
        ToastUtils.show(activity, "QQ登录失败：${error?.errorMessage}")
    }

    override fun onCancel() {
        ToastUtils.show(activity, "QQ登录已取消")
    }
}
