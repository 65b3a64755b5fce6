/*
 * Shows the signed-in account's phone, QQ and WeChat bindings and lets the user change the phone
 * or bind and unbind QQ and WeChat. loadBindings observes LoginViewModel's authorization LiveData
 * and submits the list to the adapter; row clicks come back through the adapter's lambda to
 * onBindingClick, which picks an action from the key and whether openId is empty. QQ login results
 * arrive through onActivityResult, then Tencent.onActivityResultData, then qqBindListener, which
 * sends the bind request. WeChat binding sends a SendAuth request and closes; the screen is
 * reopened with a "wechat" bundle whose type is shown as a toast. Each successful bind or unbind
 * reloads the list.
 */
package com.syrino.ringtone.module.setting

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.syrino.ringtone.R
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.auth.QQInfo
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.login.view.RESULT_CHANGE_PHONE_CODE
import com.syrino.ringtone.module.login.view.TYPE_CHANGE_PHONE
import com.syrino.ringtone.module.login.viewmodel.LoginViewModel
import com.syrino.ringtone.module.login.viewmodel.RESP_CONFLICT_PHONE
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.AppUtils
import com.syrino.ringtone.utils.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

//更换手机号的请求码
private const val REQUEST_CHANGE_PHONE = 123

/**
 * Lists the phone, QQ and WeChat bindings of the account; also shows the result WXEntryActivity
 * hands over in the "wechat" bundle.
 */
class AccountBindingActivity : AppCompatActivity(R.layout.activity_account_binding) {

    /**
     * Every network call goes through this view model; each call returns LiveData that this
     * activity observes with itself as lifecycle owner.
     */
    private val loginViewModel by viewModels<LoginViewModel>()
    /**
     * The row position is ignored; only the clicked Auth decides the action.
     */
    private val adapter = AccountBindingAdapter { auth, _ -> onBindingClick(auth) }
    /**
     * Null until onCreate creates it, so onBindingClick reaches it with a safe call.
     */
    private var tencentApi: Tencent? = null

    /**
     * The same listener is passed to login and to onActivityResultData, so a QQ login result
     * delivered through onActivityResult ends up here.
     */
    private val qqBindListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            // Only openid is taken from the parsed login response; the bind request carries key
            // "qq" with every other field empty.
            val qqInfo = Gson().fromJson(response.toString(), QQInfo::class.java)
            loginViewModel.bindQQ(this@AccountBindingActivity, Auth("qq", "", qqInfo.openid, "", "", "", "", ""))
                .observe(this@AccountBindingActivity) { showResult(it) }
        }

        override fun onError(error: UiError?) = ToastUtils.show(this@AccountBindingActivity, error?.errorMessage)

        // Cancelling the QQ login only shows a toast; nothing is sent.
        override fun onCancel() = ToastUtils.show(this@AccountBindingActivity, "已取消")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        tencentApi = Tencent.createInstance(AppUtils.QQ_APP_ID, applicationContext)
        // The WeChat result is shown before the login check, so its toast appears even when the
        // screen then closes.
        intent.getBundleExtra("wechat")?.let { showWeChatResult(it.getInt("type")) }
        // Returns before loadBindings, so no bindings request is sent without a logged-in account.
        if (!AccountUtils.isLoggedIn(this)) {
            finish()
            return
        }
        loadBindings()
    }

    private fun loadBindings() {
        loginViewModel.getThirdAuthorization(this).observe(this) {
            // Only SUCCESS and ERROR are handled; any other status, or a null resource, leaves the
            // list unchanged.
            when (it?.status) {
                Status.SUCCESS -> adapter.submitList(it.data)
                Status.ERROR -> ToastUtils.show(this, it.msg)
                else -> {}
            }
        }
    }

    /**
     * Phone rows always open the change-phone screen, whatever their openId. QQ and WeChat rows
     * with an empty openId start binding, and with a non-empty one they unbind. Any other key does
     * nothing. For example, Auth("qq") with openId "" starts the Tencent login.
     */
    private fun onBindingClick(auth: Auth) {
        when {
            auth.key == "phone" ->
                startActivityForResult(LoginActivity.newIntent(this, TYPE_CHANGE_PHONE), REQUEST_CHANGE_PHONE)
            auth.key == "qq" && auth.openId.isEmpty() ->
                tencentApi?.login(this, "all", qqBindListener)
            auth.key == "wechat" && auth.openId.isEmpty() -> {
                val req = SendAuth.Req()
                // Asks WeChat for the user-info scope in the authorization response.
                req.scope = "snsapi_userinfo"
                req.state = "test"
                // WXEntryActivity opens this screen again with the result.
                if (RingtoneApplication.wxApi?.sendReq(req) == true) finish()
                else ToastUtils.show(this, R.string.share_not_installed)
            }
            // Reached only with a non-empty openId, because the empty case is caught by the branch
            // above.
            auth.key == "qq" -> loginViewModel.cancelQQAuthorization(this).observe(this) { showResult(it) }
            auth.key == "wechat" -> loginViewModel.cancelWeChatAuthorization(this).observe(this) { showResult(it) }
        }
    }

    /**
     * Shared by the QQ bind and both unbinds. On success, data that is a Pair whose first is
     * RESP_CONFLICT_PHONE shows the conflict toast. Any other data, including non-Pair data (code
     * becomes null), counts as success. Either way the list is then reloaded.
     */
    private fun showResult(resource: Resource<*>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                val code = (resource.data as? Pair<*, *>)?.first
                showWeChatResult(if (code == RESP_CONFLICT_PHONE) AppUtils.TYPE_BIND_CONFLICT else AppUtils.TYPE_BIND_SUCCESS)
                loadBindings()
            }
            Status.ERROR -> ToastUtils.show(this, resource.msg)
            else -> {}
        }
    }

    /**
     * Maps AppUtils result types to toast text, both for the WeChat bundle and for showResult; a
     * type not listed falls to the generic failure text.
     */
    private fun showWeChatResult(type: Int) {
        ToastUtils.show(
            this, when (type) {
                AppUtils.TYPE_BIND_SUCCESS -> "操作成功"
                AppUtils.TYPE_BIND_CONFLICT -> "该账号已绑定其他用户"
                AppUtils.TYPE_USER_CANCELED -> "已取消"
                AppUtils.TYPE_USER_DENIED -> "已拒绝授权"
                AppUtils.TYPE_NETWORK_ERROR -> getString(R.string.error_network_error)
                else -> "授权失败"
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the Tencent SDK, which calls qqBindListener for a QQ login
        // it recognises.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqBindListener)
        // The list is reloaded only when the change-phone screen returns RESULT_CHANGE_PHONE_CODE.
        if (requestCode == REQUEST_CHANGE_PHONE && resultCode == RESULT_CHANGE_PHONE_CODE) loadBindings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
