package com.syrino.ringtone.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.login.view.UserPortraitActivity
import com.syrino.ringtone.module.setting.AccountBindingActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogInTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.newIntent(app, 0)).setup().get()

    private fun typeCode(login: Activity, phone: String, code: String? = null) {
        login.findViewById<EditText>(R.id.phoneEditText).setText(phone)
        login.findViewById<View>(R.id.sendCodeButton).performClick()
        val sent = AppHost.waitFor { server.smsCode(phone) }
        login.findViewById<EditText>(R.id.codeEditText).setText(code ?: sent)
        login.findViewById<View>(R.id.loginButton).performClick()
    }

    private fun weChatAnswers(code: String) = AppHost.weChatAnswer(SendAuth.Resp().apply { this.code = code })

    @Test
    fun phoneAndSmsCodeLogANewAccountIntoOnboarding() {
        val login = loginScreen()
        login.findViewById<View>(R.id.termText).performClick()
        login.findViewById<EditText>(R.id.phoneEditText).setText("138 0013 8000")
        login.findViewById<View>(R.id.sendCodeButton).performClick()
        val code = AppHost.waitFor { server.smsCode("13800138000") }
        AppHost.run(Duration.ofSeconds(2))
        assertEquals("58秒后重发", login.findViewById<TextView>(R.id.sendCodeButton).text)
        login.findViewById<EditText>(R.id.codeEditText).setText(code)
        login.findViewById<View>(R.id.loginButton).performClick()

        assertEquals(UserPortraitActivity::class.java.name, AppHost.waitFor { shadowOf(login).nextStartedActivity }.component!!.className)
        assertTrue(login.isFinishing)
        val account = server.store.accounts.values.single { it.phone == "13800138000" }
        assertEquals(account.id, AccountUtils.getCurrentAccountId(app))
        assertEquals("用户8000", runBlocking { AccountUtils.getCurrentAccountProfileSuspend(app) }!!.pepperProfile.account.name)
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndStays() {
        val login = loginScreen()
        login.findViewById<View>(R.id.termText).performClick()
        typeCode(login, "13800138001", "000000")
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "验证码错误" } }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginWrongCode).visibility)
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(AccountUtils.isLoggedIn(app))
    }

    @Test
    fun withoutTheAgreementTickedNoOneIsLoggedIn() {
        val login = loginScreen()
        typeCode(login, "13800138002")
        AppHost.run(Duration.ofSeconds(1))
        assertEquals("请先勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(AccountUtils.isLoggedIn(app))
    }

    @Test
    fun weChatAnswerBindsAPhoneAndLaterLogsInWithTheProfile() {
        val login = loginScreen()
        login.findViewById<View>(R.id.termText).performClick()
        login.findViewById<View>(R.id.wechatLoginButton).performClick()
        // No WeChat app here: the request is not sent and the login screen stays.
        assertFalse(login.isFinishing)
        val bind = AppHost.launch(weChatAnswers("w1"), 2)
        assertEquals("为了保证账户安全请绑定手机号", bind.findViewById<TextView>(R.id.loginTitle).text)
        typeCode(bind, "13800138003")
        assertEquals(UserPortraitActivity::class.java.name, AppHost.waitFor { shadowOf(bind).nextStartedActivity }.component!!.className)
        val account = server.store.accounts.values.single { it.phone == "13800138003" }
        assertEquals("wxo_w1", account.auths["wechat"]!!.openId)

        runBlocking { AccountUtils.logOut(app) }
        assertTrue(AppHost.launch(weChatAnswers("w1"), 2) is UserPortraitActivity)
        assertEquals(account.id, AccountUtils.getCurrentAccountId(app))
        assertEquals("微信用户w1", runBlocking { AccountUtils.getCurrentAccountProfileSuspend(app) }!!.pepperProfile.account.name)

        // Another WeChat account can't take that phone: the hint shows it with its middle four digits hidden.
        runBlocking { AccountUtils.logOut(app) }
        typeCode(AppHost.launch(weChatAnswers("w3"), 2), "13800138003")
        assertEquals("该账号已与手机号138****8003绑定，请使用该手机号登录",
            AppHost.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogMessage)?.text?.toString() })
    }

    @Test
    fun aWeChatAnswerWhenLoggedInBindsItAndTheListShowsPhoneAndWeChat() {
        AppHost.logIn(server, "13800138004")
        val binding = AppHost.launch(weChatAnswers("w2"), 2)
        assertTrue(binding is AccountBindingActivity)
        AppHost.waitFor { AppHost.texts(binding.window.decorView).takeIf { "已绑定" in it } }
        assertEquals(listOf("账号绑定", "手机号", "138****8004", " 更换", "QQ", " 绑定", "微信", "微信用户w2", "已绑定"),
            AppHost.texts(binding.window.decorView))
        assertEquals("wxo_w2", server.store.accounts.values.single { it.phone == "13800138004" }.auths["wechat"]!!.openId)
    }

    @Test
    fun theTwentiethTapOnTheTitleTurnsTheDebugChannelOn() {
        SharedPrefsUtils.putBoolean("key_debug_channel_enabled", false, app)
        val title = loginScreen().findViewById<View>(R.id.loginTitle)
        repeat(19) { title.performClick() }
        assertFalse(SharedPrefsUtils.getBoolean("key_debug_channel_enabled", false, app))
        title.performClick()
        assertTrue(SharedPrefsUtils.getBoolean("key_debug_channel_enabled", false, app))
        assertEquals("已开启调试模式", ShadowToast.getTextOfLatestToast())
    }
}
