package com.syrino.ringtone.module.setting.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.syrino.ringtone.module.setting.UserAgreementActivity
import app.shared.core.feature.setting.AgreementType

class UserAgreementPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    init {
        layoutResource = 2131493027
    }

    override fun onClick() {
        // Every tap opens the privacy policy, whatever key this preference has.
        context.startActivity(UserAgreementActivity.createIntent(context, AgreementType.PRIVACY_POLICY))
    }
}
