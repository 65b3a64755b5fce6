/*
 * Receives WeChat SDK callbacks: onCreate hands the launch intent to the application's shared
 * WeChat API object, which calls back into onResp. A successful authorisation response yields a
 * code that is sent either to bind WeChat to the signed-in account or to log in with WeChat,
 * depending on whether a current account id is stored. The returned LiveData is observed with this
 * activity as its lifecycle owner. Each result leads to the account binding, login, portrait or
 * main screen. Denied, cancelled and other error responses go straight to the binding screen with
 * a type code.
 */
package com.syrino.ringtone.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.auth.AuthInfo
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.login.view.TYPE_BIND_PHONE
import com.syrino.ringtone.module.login.view.UserPortraitActivity
import com.syrino.ringtone.module.login.viewmodel.LoginViewModel
import com.syrino.ringtone.module.login.viewmodel.RESP_CONFLICT_PHONE
import com.syrino.ringtone.module.login.viewmodel.RESP_NEED_BIND_PHONE
import com.syrino.ringtone.module.login.viewmodel.RESP_SUCCESS
import com.syrino.ringtone.module.setting.AccountBindingActivity
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.AppUtils
import com.syrino.ringtone.utils.LogUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private val loginViewModel by viewModels<LoginViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the application's API object is null, the intent is not handled and neither
        // callback below is invoked.
        RingtoneApplication.wxApi?.handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are ignored; only responses are acted on.
     */
    override fun onReq(req: BaseReq?) {
        //do nothing
    }

    /**
     * A null response gives a null errCode, which matches none of the listed codes and falls to
     * the else branch as an unknown error.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Only authorisation responses go on; any other successful response type returns
                // without finishing the activity.
                if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
                    return
                }
                // The cast relies on the type check above having confirmed an authorisation
                // response.
                val code = (resp as SendAuth.Resp).code
                LogUtils.d("WeChat Code: $code")
                when {
                    // -1 means no account is signed in; any other id binds WeChat to that account
                    // instead of logging in.
                    AccountUtils.getCurrentAccountId(this) != -1L -> {
                        // 绑定UserId和WeChat
                        loginViewModel.bindWeChat(this, code).observe(this, Observer {
                            // Statuses other than SUCCESS and ERROR are ignored, so the activity
                            // stays open until a later emission brings a final result.
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // data pairs a response code with an optional AuthInfo; an
                                    // unlisted code or a null AuthInfo does nothing and leaves the
                                    // activity open.
                                    when (it.data?.first) {
                                        RESP_SUCCESS -> {
                                            it.data.second?.let { auth ->
                                                launchBindingActivity(AppUtils.TYPE_BIND_SUCCESS, auth)
                                            }
                                        }
                                        RESP_CONFLICT_PHONE -> {
                                            it.data.second?.let { auth ->
                                                launchBindingActivity(AppUtils.TYPE_BIND_CONFLICT, auth)
                                            }
                                        }
                                        else -> {
                                            //do nothing
                                        }
                                    }
                                }
                                // A failed bind opens the binding screen with the network error
                                // type and no WeChat data.
                                Status.ERROR -> launchBindingActivity(AppUtils.TYPE_NETWORK_ERROR)
                                else -> {
                                    //do nothing
                                }
                            }
                        })
                    }
                    else -> {
                        // 未登录, 使用微信登录
                        loginViewModel.loginWeChat(this, code).observe(this, Observer {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    when (it.data?.first) {
                                        RESP_SUCCESS -> {
                                            it.data.second?.let { auth ->
                                                Toast.makeText(
                                                    this@WXEntryActivity,
                                                    "登录成功",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                // With a null needDetails the toast still shows, but
                                                // no next screen is started.
                                                auth.needDetails?.let { needDetails ->
                                                    checkNeedPreferences(needDetails)
                                                }
                                            }
                                        }
                                        // For this code the login screen opens in TYPE_BIND_PHONE
                                        // mode with the auth field of the returned info.
                                        RESP_NEED_BIND_PHONE -> {
                                            it.data.second?.let { auth ->
                                                Toast.makeText(
                                                    this@WXEntryActivity,
                                                    "登录成功",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                // finish() only marks the activity to close, so
                                                // starting the login screen on the next line still
                                                // works.
                                                finish()
                                                launchLoginActivity(auth)
                                            }
                                        }
                                        else -> {
                                            //do nothing
                                        }
                                    }
                                }
                                // A failed login is reported the same way as a failed bind,
                                // through the binding screen.
                                Status.ERROR -> {
                                    launchBindingActivity(AppUtils.TYPE_NETWORK_ERROR)
                                }
                                else -> {
                                    //do nothing
                                }
                            }
                        })
                    }
                }
            }
            // Denied and cancelled each get their own type code; every other code, including a
            // null response, gets TYPE_UNKNOWN.
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                LogUtils.d("User Denied")
                launchBindingActivity(AppUtils.TYPE_USER_DENIED)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                LogUtils.d("User Canceled")
                launchBindingActivity(AppUtils.TYPE_USER_CANCELED)
            }
            else -> {
                launchBindingActivity(AppUtils.TYPE_UNKNOWN)
            }
        }
    }

    /**
     * Runs only after a successful WeChat login. It records whether profile details are still
     * needed and picks the next screen.
     */
    private fun checkNeedPreferences(needDetails: Boolean) {
        UmengUtils.bindUmengPushUserInfo(this)
        // The saved state is the inverse of the flag: needDetails true stores false.
        AccountUtils.saveAccountPortraitState(!needDetails, this)

        if (needDetails) {
            startActivity(UserPortraitActivity.newIntent(this))
        } else {
            startActivity(MainActivity.newClearStackIntent(this))
        }
    }

    /**
     * Puts the type and the optional AuthInfo into a bundle under the extra key wechat, then
     * finishes, so every outcome sent here closes this activity. Example: a user cancel sends type
     * TYPE_USER_CANCELED with data null.
     */
    private fun launchBindingActivity(type: Int, weChatInfo: AuthInfo? = null) {
        startActivity(Intent(this, AccountBindingActivity::class.java).putExtra(
            "wechat", bundleOf("type" to type, "data" to weChatInfo)
        ))
        finish()
    }

    /**
     * Passes only the auth field of the info, not the whole object, and then finishes this
     * activity.
     */
    private fun launchLoginActivity(weChatInfo: AuthInfo) {
        startActivity(LoginActivity.newIntent(this, TYPE_BIND_PHONE, weChatInfo.auth))
        finish()
    }
}
