/*
 * Runs phone and verification-code login, and also serves two other flows chosen by the "type"
 * extra: changing the bound phone and binding a phone after a third-party login. onCreate sets the
 * title and visible sections per type and wires QQ and WeChat sign-in, both gated on the agreement
 * flag held in LoginViewModel. It also keeps the send-code and login buttons enabled only while
 * the country-code picker reports a valid number and a code is entered. The login button calls
 * loginWithVerificationCode, which picks the view-model call by type and observes the LiveData it
 * returns. Success goes either through checkNeedPreferences or back to the caller via setResult.
 * Twenty taps on the title turn on debug flags and restart the app.
 */
package com.syrino.ringtone.module.login.view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.syrino.ringtone.R
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.module.SplashActivity
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.viewmodel.LoginViewModel
import com.syrino.ringtone.module.login.viewmodel.RESP_CONFLICT_PHONE
import com.syrino.ringtone.module.login.viewmodel.RESP_SUCCESS
import com.syrino.ringtone.module.setting.DocumentType
import com.syrino.ringtone.module.setting.UserAgreementActivity
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.AppUtils
import com.syrino.ringtone.utils.DialogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils
import com.syrino.ringtone.widget.StyledCountryCodePicker
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Values of the "type" extra read in onCreate. They decide the title, which sections are visible,
 * and which view-model call loginWithVerificationCode makes.
 */
const val TYPE_NORMAL_LOGIN = 0
const val TYPE_CHANGE_PHONE = 1
const val TYPE_BIND_PHONE = 2

/**
 * Result code set when a phone change succeeds; the result Intent carries the new number under
 * "phone".
 */
const val RESULT_CHANGE_PHONE_CODE = 456

class LoginActivity : AppCompatActivity(R.layout.activity_login) {

    /**
     * Set only for TYPE_BIND_PHONE, from the "data" extra. loginWithVerificationCode force-unwraps
     * it in that branch.
     */
    private var thirdAuth: Auth? = null
    private var type = 0                    //0:首次登录；1：更换绑定手机号；2：第三方登录，绑定手机号

    /**
     * Parent job of loginScope, cancelled in onDestroy, so anything launched in loginScope stops
     * with the activity. As a SupervisorJob, one failing child does not cancel its siblings.
     */
    private val job = SupervisorJob()
    /**
     * Runs on the main dispatcher, so coroutines launched here may touch views, as
     * startCodeCountDown does.
     */
    val loginScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Counts taps on the title toward debug mode. It lives only in this activity instance, so the
     * taps must all happen before the activity is recreated.
     */
    private var count = 0

    /**
     * True while startCodeCountDown runs. refreshBtnState then leaves the send-code button alone,
     * so typing cannot re-enable it mid-countdown.
     */
    private var countingDown = false

    /**
     * Obtained through viewModels, so the same instance survives configuration changes and keeps
     * the agreement flag.
     */
    val loginViewModel by viewModels<LoginViewModel>()

    // 登录按钮呼吸动画
    private lateinit var buttonAnimator: Animator
    /**
     * Same animator resource as buttonAnimator, but inflated separately, so the arrow gets its own
     * independent instance. Both are assigned in onCreate before the login click listener that
     * uses them can fire.
     */
    private lateinit var arrowAnimator: Animator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isPhoneValid and the login click read the number from the picker, so the picker must be
        // linked to the phone field before any of them run.
        findViewById<StyledCountryCodePicker>(R.id.countryCode).registerCarrierNumberEditText(findViewById(
            R.id.phoneEditText))

        // A missing "type" extra falls back to TYPE_NORMAL_LOGIN. A value outside 0–2 matches no
        // branch and leaves the layout as inflated.
        intent?.let {
            type = it.getIntExtra("type", TYPE_NORMAL_LOGIN)
            when(type) {
                // Only normal login shows the third-party buttons and the agreement row. The other
                // two flows hide both, and loginWithVerificationCode checks the agreement flag
                // only for this type.
                TYPE_NORMAL_LOGIN ->{
                    findViewById<MaterialTextView>(R.id.loginTitle).text = resources.getString(R.string.login_welcome_title)
                    findViewById<ConstraintLayout>(R.id.thirdAuthLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.userAgreementLayout).visibility = View.VISIBLE
                }
                TYPE_CHANGE_PHONE -> {
                    findViewById<MaterialTextView>(R.id.loginTitle).text = "更换绑定手机"
                    findViewById<ConstraintLayout>(R.id.thirdAuthLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.userAgreementLayout).visibility = View.GONE
                }
                TYPE_BIND_PHONE -> {
                    // TYPE_BIND_PHONE needs a non-null Auth under "data"; the non-null cast throws
                    // if it is missing.
                    thirdAuth = it.getSerializableExtra("data") as Auth
                    findViewById<MaterialTextView>(R.id.loginTitle).text = "为了保证账户安全请绑定手机号"
                    findViewById<ConstraintLayout>(R.id.thirdAuthLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.userAgreementLayout).visibility = View.GONE
                }
            }
        }
        // 初始化qq
        tencentApi = Tencent.createInstance(AppUtils.QQ_APP_ID, applicationContext)

        //更新登录按钮状态
        findViewById<AppCompatEditText>(R.id.codeEditText).editableText.let {
            // Runs once at creation, so the buttons and the wrong-phone hint start out matching
            // whatever the fields already hold.
            refreshBtnState(it)
        }

        //QQ登录
        findViewById<AppCompatImageView>(R.id.qqLoginButton).setOnClickListener {
            // The !! requires isChecked() to already hold a value. A login is started only when
            // there is no valid QQ session, so a tap during a live session does nothing.
            if(loginViewModel.isChecked().value!!) {
                tencentApi?.let { tencent ->
                    if (!tencent.isSessionValid) {
                        // The QQ result comes back through onActivityResult, which forwards it to
                        // qqLoginListener.
                        tencent.login(this@LoginActivity, "all", qqLoginListener)
                    }
                }
            } else {
                Toast.makeText(this@LoginActivity, "请先勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
            }
        }

        //微信登录
        findViewById<AppCompatImageView>(R.id.wechatLoginButton).setOnClickListener {
            if(loginViewModel.isChecked().value!!) {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "test"
                // The activity closes once the WeChat request is sent; WXEntryActivity takes the answer.
                if (RingtoneApplication.wxApi?.sendReq(req) == true) finish()
                else ToastUtils.show(this@LoginActivity, R.string.share_not_installed)
            } else {
                Toast.makeText(this@LoginActivity, "请先勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
            }
        }

        // Both document links open UserAgreementActivity; they differ only in the DocumentType
        // passed.
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            startActivity(UserAgreementActivity.Companion.newIntent(this, DocumentType.PRIVACY_POLICY))
        }

        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            startActivity(UserAgreementActivity.Companion.newIntent(this, DocumentType.USER_AGREEMENT))
        }

        //监测手机号
        findViewById<AppCompatEditText>(R.id.phoneEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // The login button depends on both fields, so a phone change re-checks using the
            // current code text.
            override fun afterTextChanged(s: Editable?) {
                findViewById<AppCompatEditText>(R.id.codeEditText).editableText.let {
                    refreshBtnState(it)
                }
            }
        })
        //监测手机焦点
        findViewById<AppCompatEditText>(R.id.phoneEditText).setOnFocusChangeListener { view, hasFocus ->
            findViewById<AppCompatEditText>(R.id.codeEditText).editableText.let {
                refreshBtnState(it)
            }
        }

        //监测验证码焦点
        findViewById<AppCompatEditText>(R.id.codeEditText).setOnFocusChangeListener { view, hasFocus ->
            findViewById<AppCompatEditText>(R.id.codeEditText).editableText.let {
                refreshBtnState(it)
            }
        }
        //监测验证码
        findViewById<AppCompatEditText>(R.id.codeEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // If the phone, with spaces removed, has more than 4 characters, the usual validity
            // check runs. With 1 to 4 characters, the login button follows only the code,
            // send-code is enabled and the wrong-phone hint is hidden. Example: "138 0" becomes
            // "1380", length 4, which takes the short branch; "138 00" has length 5 and goes
            // through refreshBtnState.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                //当前的文本再次变动后,若是输入了手机号就把手机号输入错误的提示改变透明度隐藏起来
                if (findViewById<AppCompatEditText>(R.id.phoneEditText).editableText.isNotEmpty()) {
                    if (findViewById<AppCompatEditText>(R.id.phoneEditText).editableText.toString().replace(" ","").length > 4) {
                        refreshBtnState(findViewById<AppCompatEditText>(R.id.codeEditText).editableText)
                        return
                    }
                    setButtonClickable(findViewById<AppCompatImageView>(R.id.loginButton), isVerificationCodeValid(findViewById<AppCompatEditText>(R.id.codeEditText).editableText))
                    setButtonClickable(findViewById<MaterialButton>(R.id.sendCodeButton), true)
                    findViewById<AppCompatTextView>(R.id.loginWrongPhone).visibility = View.INVISIBLE
                } else {
                    refreshBtnState(findViewById<AppCompatEditText>(R.id.codeEditText).editableText)
                }
            }

            // Repeats the onTextChanged decision once the edit is applied. Both read the same
            // field contents, so each keystroke runs the check twice with the same result.
            override fun afterTextChanged(p0: Editable?) {
                //当前的文本再次变动后,若是输入了手机号就把手机号输入错误的提示改变透明度隐藏起来
                if (findViewById<AppCompatEditText>(R.id.phoneEditText).editableText.isNotEmpty()) {
                    if (findViewById<AppCompatEditText>(R.id.phoneEditText).editableText.toString().replace(" ","").length > 4) {
                        refreshBtnState(findViewById<AppCompatEditText>(R.id.codeEditText).editableText)
                        return
                    }
                    setButtonClickable(findViewById<AppCompatImageView>(R.id.loginButton), isVerificationCodeValid(findViewById<AppCompatEditText>(R.id.codeEditText).editableText))
                    setButtonClickable(findViewById<MaterialButton>(R.id.sendCodeButton), true)
                    findViewById<AppCompatTextView>(R.id.loginWrongPhone).visibility = View.INVISIBLE
                } else {
                    refreshBtnState(findViewById<AppCompatEditText>(R.id.codeEditText).editableText)
                }
            }
        })

        findViewById<MaterialButton>(R.id.sendCodeButton).setOnClickListener(SendCodeClickListener(this))

        //点击选中
        findViewById<AppCompatTextView>(R.id.termText).setOnClickListener {
            // Flips the agreement flag. The observer registered at the end of onCreate redraws the
            // check icon from the new value.
            loginViewModel.isChecked().value = !loginViewModel.isChecked().value!!
        }

        buttonAnimator = AnimatorInflater.loadAnimator(this, R.animator.enter_breath)
        buttonAnimator.apply {
            setTarget(findViewById<AppCompatImageView>(R.id.loginButton))
        }
        arrowAnimator = AnimatorInflater.loadAnimator(this, R.animator.enter_breath)
        arrowAnimator.apply {
            setTarget(findViewById<AppCompatImageView>(R.id.loginRightArrow))
        }
        //登录
        findViewById<AppCompatImageView>(R.id.loginButton).setOnClickListener {
            // Ending before starting restarts the breath effect from the beginning on every tap,
            // even if the previous run has not finished.
            buttonAnimator.end()
            arrowAnimator.end()
            buttonAnimator.start()
            arrowAnimator.start()
            // For country code 86 the "+86" prefix is stripped and the bare national number is
            // sent; other countries keep the full form with + and country code. The code is sent
            // exactly as typed.
            loginWithVerificationCode(
                if(findViewById<StyledCountryCodePicker>(R.id.countryCode).selectedCountryCode=="86"){
                    findViewById<StyledCountryCodePicker>(R.id.countryCode).fullNumberWithPlus.replace("+86","")
                } else {
                    findViewById<StyledCountryCodePicker>(R.id.countryCode).fullNumberWithPlus
                }
                ,
                findViewById<AppCompatEditText>(R.id.codeEditText).editableText.toString()
            )
        }

        findViewById<MaterialTextView>(R.id.loginTitle).setOnClickListener {
            // Once either debug flag is set, taps only show the toast and are no longer counted.
            if (SharedPrefsUtils.getBoolean("key_debug_options_enabled", false, this) || SharedPrefsUtils.getBoolean(
                    "key_debug_channel_enabled", false, this)) {
                Toast.makeText(this, "已开启调试模式", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the 20th tap writes both flags and starts the restart; taps 1–19 just
            // increment.
            count++
            if (count == 20) {
                SharedPrefsUtils.putBoolean("key_debug_options_enabled", true, this)
                Toast.makeText(this, "已开启调试模式", Toast.LENGTH_SHORT).show()

                SharedPrefsUtils.putBoolean("key_debug_channel_enabled", true, this)
                openDebugMode()
            }
        }

        // Observed with the activity as owner, so updates stop once it is destroyed. LiveData also
        // delivers the current value when observation starts, which draws the initial icon.
        loginViewModel.isChecked().observe(this, Observer {
            val img: Drawable?
            if (it) {
                img = ContextCompat.getDrawable(
                    this@LoginActivity,
                    R.drawable.ic_check_circle_red_14dp
                )
            } else {
                img = ContextCompat.getDrawable(
                    this@LoginActivity,
                    R.drawable.ic_default_unchecked
                )
            }
            img?.let {
                // setCompoundDrawables draws nothing without bounds, so the drawable's minimum
                // size is set first.
                img.setBounds(0, 0, img.minimumWidth, img.minimumHeight)
                findViewById<AppCompatTextView>(R.id.termText).setCompoundDrawables(
                    img, null, null, null)
            }
        })
    }

    //登录
    private fun loginWithVerificationCode(phone: String, code: String) {
        // May be null when no "uuid" is stored. It is passed to the normal and bind flows but not
        // to the phone change.
        val uuid = SharedPrefsUtils.getString("uuid", null, this)
        when (type) {
            TYPE_NORMAL_LOGIN -> {
                // Only the normal flow requires the agreement box. Change and bind skip it,
                // matching their hidden agreement row.
                if(loginViewModel.isChecked().value!!) {
                    loginViewModel.loginPhone(
                        this,
                        phone,
                        code,
                        uuid
                    ).observe(this, Observer {
                        // Each tap makes a new request and a new observed LiveData. Statuses other
                        // than SUCCESS and ERROR fall into the empty else.
                        when (it.status) {
                            Status.SUCCESS -> {
                                // first is compared against RESP_SUCCESS and RESP_CONFLICT_PHONE,
                                // and any other value does nothing. On success, second, when not
                                // null, is passed to checkNeedPreferences as needDetails.
                                when (it.data?.first) {
                                    RESP_SUCCESS -> {
                                        ToastUtils.show(this@LoginActivity, R.string.login_success)
                                        it.data.second?.let {
                                            checkNeedPreferences(it)
                                        }
                                    }
                                    RESP_CONFLICT_PHONE -> {
                                        DialogUtils.createCustomSingleButtonDialog(
                                            this@LoginActivity,
                                            "账号绑定冲突",
                                            resources.getString(R.string.conflict_third_account_hint, StringUtils.hidePhoneNumber(phone))
                                        ).show()
                                    }
                                }
                            }
                            Status.ERROR -> {
                                ToastUtils.show(this@LoginActivity, it.msg)
                                // The wrong-code hint is shown for any error, whatever the
                                // message. Nothing in this activity hides it again.
                                findViewById<AppCompatTextView>(R.id.loginWrongCode).visibility = View.VISIBLE
                            }
                            else -> {}
                        }
                    })
                } else {
                    Toast.makeText(this, "请先勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                }
            }
            // On success the new number is returned under "phone" with RESULT_CHANGE_PHONE_CODE
            // before finishing. Errors only show a toast, without the wrong-code hint.
            TYPE_CHANGE_PHONE -> {
                loginViewModel.changeBindingPhone(
                    this,
                    phone,
                    code
                ).observe(this, Observer {
                    when (it.status) {
                        Status.SUCCESS -> {
                            when(it.data?.first) {
                                RESP_SUCCESS -> {
                                    Toast.makeText(this@LoginActivity, "更换成功", Toast.LENGTH_SHORT).show()
                                    setResult(RESULT_CHANGE_PHONE_CODE, Intent().putExtra("phone", phone))
                                    finish()
                                }
                                RESP_CONFLICT_PHONE -> {
                                    DialogUtils.createCustomSingleButtonDialog(
                                        this@LoginActivity,
                                        "更换手机失败",
                                        resources.getString(R.string.conflict_phone_registered_hint),
                                        PxUtils.dip2px(this@LoginActivity, 200f)).show()
                                }
                            }
                        }
                        Status.ERROR -> {
                            Toast.makeText(this@LoginActivity, it.msg, Toast.LENGTH_SHORT).show()
                        }
                        else -> {}
                    }
                })
            }
            // thirdAuth!! depends on onCreate having read the Auth extra for this type. Success
            // and conflict are handled the same way as in the normal login.
            TYPE_BIND_PHONE -> {
                loginViewModel.bindPhone(
                    this,
                    phone,
                    code,
                    uuid,
                    thirdAuth!!
                ).observe(this, Observer {
                    when (it.status) {
                        Status.SUCCESS -> {
                            when (it.data?.first) {
                                RESP_SUCCESS -> {
                                    ToastUtils.show(this@LoginActivity, R.string.login_success)
                                    it.data.second?.let {
                                        checkNeedPreferences(it)
                                    }
                                }
                                RESP_CONFLICT_PHONE -> {
                                    DialogUtils.createCustomSingleButtonDialog(
                                        this@LoginActivity,
                                        "账号绑定冲突",
                                        resources.getString(R.string.conflict_third_account_hint, StringUtils.hidePhoneNumber(phone))
                                    ).show()
                                }
                            }
                        }
                        Status.ERROR -> {
                            ToastUtils.show(this@LoginActivity, it.msg)
                            findViewById<AppCompatTextView>(R.id.loginWrongCode).visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                })
            }
        }

    }

    //开始计时
    suspend fun startCodeCountDown(period: Int) {
        // The loop shows period, period − 1, …, 0 at one-second intervals, so the call suspends
        // for about period + 1 seconds. Example: period 60 shows 61 values before the button text
        // is restored. It sets view text, so it must run on the main thread.
        countingDown = true
        updateSendButton(false)
        for (i in period downTo 0) {
            findViewById<MaterialButton>(R.id.sendCodeButton).text =
                getString(R.string.login_welcome_count_down_format, i)
            delay(1000)
        }
        countingDown = false
        updateSendButton(true)
        findViewById<MaterialButton>(R.id.sendCodeButton).setText(R.string.login_send_verification_code)
    }

    //更新发送按钮状态
    fun updateSendButton(clickable: Boolean) {
        // Only toggles isClickable. Unlike setButtonClickable, it leaves isEnabled and alpha
        // unchanged.
        findViewById<MaterialButton>(R.id.sendCodeButton).isClickable = clickable
    }

    /**
     * Delegates to the picker, which validates the linked phone field against the selected
     * country.
     */
    private fun isPhoneValid(): Boolean = findViewById<StyledCountryCodePicker>(R.id.countryCode).isValidFullNumber

    /**
     * Any non-empty code counts as valid; neither length nor digits are checked. null gives false.
     */
    private fun isVerificationCodeValid(code: CharSequence?): Boolean = !TextUtils.isEmpty(code)

    //根据当前输入的手机号和对应的验证码刷新登录按钮的状态
    private fun refreshBtnState(code: CharSequence?) {
        // With either debug flag set, this returns at once, leaving both buttons and the hint in
        // whatever state they already have.
        if (SharedPrefsUtils.getBoolean("key_debug_options_enabled", false, this) || SharedPrefsUtils.getBoolean(
                "key_debug_channel_enabled", false, this)) {
            return
        }
        // and is the non-short-circuit infix, so both checks always run; the button is usable only
        // when both are true.
        setButtonClickable(findViewById<AppCompatImageView>(R.id.loginButton), isPhoneValid() and isVerificationCodeValid(code))
        if (!countingDown) setButtonClickable(findViewById<MaterialButton>(R.id.sendCodeButton), isPhoneValid())
        // The hint appears only for a non-empty invalid number; an empty field counts as not yet
        // typed.
        findViewById<AppCompatTextView>(R.id.loginWrongPhone).visibility = if (isPhoneValid() || findViewById<AppCompatEditText>(R.id.phoneEditText).editableText.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Sets clickable and enabled together and fades over 100 ms, to full opacity or to 0.3, so
     * disabled buttons look dimmed.
     */
    private fun setButtonClickable(view: View, clickable: Boolean) {
        if (clickable) {
            view.isClickable = true
            view.isEnabled = true
            view.animate().alpha(1f).setDuration(100).start()
        } else {
            view.isClickable = false
            view.isEnabled = false
            view.animate().alpha(0.3f).setDuration(100).start()
        }
    }

    override fun onDestroy() {
        // Cancels loginScope's children before the activity is torn down.
        job.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // The up arrow finishes directly, so the QQ logout in onBackPressed does not run on
            // this path.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    //进入调试模式,3s后重启app
    private fun openDebugMode() {
        // Uses GlobalScope rather than loginScope, so the countdown and restart still happen if
        // the activity is destroyed in the meantime.
        GlobalScope.launch(Dispatchers.Main) {
            // Shows a toast for 3, 2 and 1, one second apart, before scheduling the restart.
            for (i in 3 downTo 1) {
                ToastUtils.show(this@LoginActivity, getString(R.string.switch_channel_alert, i))
                delay(1000)
            }
            val restartApp = Intent(RingtoneApplication.INSTANCE, SplashActivity::class.java)
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code,
            // so only one restart is pending.
            val restartIntent = PendingIntent.getActivity(
                RingtoneApplication.INSTANCE, 123456, restartApp,
                PendingIntent.FLAG_CANCEL_CURRENT)
            val mgr = RingtoneApplication.INSTANCE.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent) // 100ms后重启应用
            // The process ends right after the alarm is set, and the alarm then launches
            // SplashActivity in a new process.
            System.exit(-1)
        }
    }

    /**
     * Created in onCreate; every user null-checks it before calling.
     */
    var tencentApi: Tencent? = null

    // QQ登录
    private val qqLoginListener = QqLoginListener(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding happens only once the QQ SDK instance exists; the static call hands the
        // result to qqLoginListener.
        tencentApi?.let {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
        }
    }

    /**
     * finish() only schedules the close, so the calls after it still use this activity as context.
     * When details are needed, the portrait state is saved as false and UserPortraitActivity
     * opens; otherwise the state is saved as true and MainActivity starts with a cleared stack.
     * Push user info is bound before either screen opens.
     */
    fun checkNeedPreferences(needDetails: Boolean) {
        finish()
        UmengUtils.bindUmengPushUserInfo(this)
        AccountUtils.saveAccountPortraitState(!needDetails, this)
        startActivity(if (needDetails) UserPortraitActivity.newIntent(this) else MainActivity.newClearStackIntent(this))
    }

    override fun onBackPressed() {
        // Ends any QQ session before leaving. The QQ button logs in only when the session is
        // invalid, so the next visit starts a fresh login.
        tencentApi?.logout(this)
        super.onBackPressed()
    }

    companion object {
        /**
         * Private base intent; callers must use the overload below, which always sets "type".
         */
        private fun newIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }

        /**
         * Puts "type" and "data". auth defaults to null, which TYPE_BIND_PHONE cannot accept
         * because onCreate casts "data" to a non-null Auth.
         */
        fun newIntent(context: Context, type: Int, auth: Auth? = null): Intent {
            return newIntent(context).putExtra("type", type).putExtra("data", auth)
        }
    }
}
