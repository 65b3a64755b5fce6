package com.syrino.ringtone.module.login.view

import android.view.View
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.utils.ToastUtils
import com.syrino.ringtone.widget.StyledCountryCodePicker
import kotlinx.coroutines.launch

/**
 * Sends the SMS code to the number in the picker, then counts 60 s down on the send button.
 */
class SendCodeClickListener(private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val picker = activity.findViewById<StyledCountryCodePicker>(R.id.countryCode)
        val phone = if (picker.selectedCountryCode == "86") picker.fullNumberWithPlus.replace("+86", "") else picker.fullNumberWithPlus
        activity.loginViewModel.sendVerificationCode(activity, phone).observe(activity) {
            when (it.status) {
                Status.SUCCESS -> activity.loginScope.launch { activity.startCodeCountDown(60) }
                Status.ERROR -> ToastUtils.show(activity, it.msg)
                else -> {}
            }
        }
    }
}
