/*
 * Settings row with its own layout that, when tapped, starts the agreement screen for the privacy
 * policy document type, using the preference's context to launch it.
 */
package com.syrino.ringtone.module.setting.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.syrino.ringtone.module.setting.UserAgreementActivity
import com.syrino.ringtone.module.setting.DocumentType

class UserAgreementPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    init {
        layoutResource = 2131493027
    }

    override fun onClick() {
        context.startActivity(UserAgreementActivity.newIntent(context, DocumentType.PRIVACY_POLICY))
    }
}
