/*
 * Drives a phone-number and verification-code sign-in screen. Text and focus listeners on the two
 * input fields call updateButtons, which enables the login button only when both fields are filled
 * and the send-code button only when the phone is filled. The send-code and login clicks read the
 * current text, run sendCode or login with the view model inside an IO liveData block, and hand
 * the result to an observer. A send-code click also starts codeCountDown in a coroutine whose
 * parent is job. Cancelling job in onDestroy ends that coroutine with the screen.
 */
package com.syrino.ringtone.module.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.liveData
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.syrino.ringtone.R
import com.syrino.ringtone.module.setting.UserAgreementActivity
import common.app.base.feature.login.LoginObserver
import common.app.base.feature.login.SendCodeObserver
import common.app.base.feature.login.model.LoginViewModel
import common.app.base.feature.agreement.AgreementType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity(R.layout.activity_login) {
    private val viewModel by viewModels<LoginViewModel>()
    /**
     * Parent of every coroutine launched in scope. updateButtons checks its children to see
     * whether a countdown is running, and onDestroy cancels it.
     */
    val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    fun updateButtons(phone: CharSequence?, code: CharSequence?) {
        val loginButton = findViewById<MaterialButton>(R.id.loginButton)
        setButtonEnabled(
            loginButton,
            !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)
        )

        val sendCodeButton = findViewById<MaterialButton>(R.id.sendCodeButton)
        setButtonEnabled(sendCodeButton, !TextUtils.isEmpty(phone))
        // Must run after setButtonEnabled, which has just made the button clickable. While a child
        // of job is active, the button stays enabled and opaque but ignores taps, so a field edit
        // cannot reopen sending mid-countdown.
        if (job.children.any { it.isActive }) sendCodeButton.isClickable = false
    }

    /**
     * Both isClickable and isEnabled are set, and alpha fades over 100 ms to 1.0 or 0.3, so a
     * disabled button looks dimmed as well as inert.
     */
    fun setButtonEnabled(button: Button, enabled: Boolean) {
        if (enabled) {
            button.isClickable = true
            button.isEnabled = true
            button.animate()
                .alpha(1.0f)
                .setDuration(100)
                .start()
        } else {
            button.isClickable = false
            button.isEnabled = false
            button.animate()
                .alpha(0.3f)
                .setDuration(100)
                .start()
        }
    }

    /**
     * Counts inclusively down to 0 with a one-second pause per value, so second = 60 shows 60, 59,
     * …, 0 (61 values) over about 61 seconds. The views are touched between delays, so this must
     * run on the main thread, as scope does.
     */
    suspend fun startCodeCountDown(second: Int) {
        updateSendCodeButton(false, R.color.text_secondary)
        var s = second
        while (s >= 0) {
            val sendCodeButton = findViewById<MaterialButton>(R.id.sendCodeButton)
            sendCodeButton.text = s.toString()
            delay(1000)
            s--
        }
        // Restores the accent colour, tap handling and the default label once the loop ends. This
        // point is never reached if the coroutine is cancelled during a delay.
        updateSendCodeButton(true, R.color.colorAccent)
        findViewById<MaterialButton>(R.id.sendCodeButton).setText(R.string.get_verification_code)
    }

    /**
     * Changes only text colour and clickability; isEnabled and alpha are left untouched, unlike
     * setButtonEnabled.
     */
    fun updateSendCodeButton(enabled: Boolean, colorRes: Int) {
        findViewById<MaterialButton>(R.id.sendCodeButton)
            .setTextColor(ContextCompat.getColor(this, colorRes))
        findViewById<MaterialButton>(R.id.sendCodeButton).isClickable = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Hides the toolbar title and swaps the up arrow for a close icon, which
        // onOptionsItemSelected handles as android.R.id.home.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ringtone_ic_close_white_24dp)


        // Sets the initial button state from whatever text the fields already hold, before any
        // listener is attached.
        updateButtons(
            findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
            findViewById<TextInputEditText>(R.id.codeEditText).editableText
        )

        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            startActivity(
                UserAgreementActivity.newIntent(
                    this,
                    AgreementType.PRIVACY_POLICY
                )
            )
        }

        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            startActivity(
                UserAgreementActivity.newIntent(
                    this,
                    AgreementType.USER_AGREEMENT
                )
            )
        }

        findViewById<TextInputEditText>(R.id.phoneEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateButtons(
                        findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
                        findViewById<TextInputEditText>(R.id.codeEditText).editableText
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }

            }
        )

        // Focus changes recompute the buttons, re-applying the countdown check even when the text
        // has not changed.
        findViewById<TextInputEditText>(R.id.phoneEditText).setOnFocusChangeListener { _, _ ->
            updateButtons(
                findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
                findViewById<TextInputEditText>(R.id.codeEditText).editableText
            )
        }

        findViewById<TextInputEditText>(R.id.codeEditText).setOnFocusChangeListener { _, _ ->
            updateButtons(
                findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
                findViewById<TextInputEditText>(R.id.codeEditText).editableText
            )
        }

        findViewById<TextInputEditText>(R.id.codeEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateButtons(
                        findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
                        findViewById<TextInputEditText>(R.id.codeEditText).editableText
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Code-field edits reach updateButtons from both onTextChanged and
                    // afterTextChanged, so it runs twice per edit of this field.
                    updateButtons(
                        findViewById<TextInputEditText>(R.id.phoneEditText).editableText,
                        findViewById<TextInputEditText>(R.id.codeEditText).editableText
                    )
                }

            }
        )

        findViewById<MaterialButton>(R.id.sendCodeButton).setOnClickListener {
            // The phone text is captured at the moment of the click, so later edits do not affect
            // the request already sent.
            val phone =
                findViewById<TextInputEditText>(R.id.phoneEditText).editableText.toString()

            // The liveData block runs sendCode on Dispatchers.IO. Observing with this activity as
            // lifecycle owner delivers the result to SendCodeObserver only while the activity is
            // active.
            liveData(Dispatchers.IO) {
                sendCode(viewModel, phone)
            }.observe(this, SendCodeObserver(this))

            scope.launch {
                codeCountDown(this@LoginActivity)
            }
        }

        findViewById<MaterialButton>(R.id.loginButton).setOnClickListener {
            val phone = findViewById<TextInputEditText>(R.id.phoneEditText).editableText.toString()
            val code = findViewById<TextInputEditText>(R.id.codeEditText).editableText.toString()

            liveData(Dispatchers.IO) {
                // Arguments go in the order code, then phone.
                login(viewModel, code, phone)
            }.observe(this, LoginObserver(this))
        }

    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that a running countdown stops touching this
        // activity's views.
        job.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar close icon finishes the screen and consumes the event; other items go to
            // the default handling.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
