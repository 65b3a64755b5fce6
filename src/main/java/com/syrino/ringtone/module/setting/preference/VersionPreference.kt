/*
 * Settings row that shows the app's version name, read from the package manager, and opens the
 * debug-enabling screen when tapped. The version is looked up again on every bind, for the app's
 * own package with no flags, and a null versionName leaves the text view empty.
 */
package com.syrino.ringtone.module.setting.preference

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.syrino.ringtone.R
import com.syrino.ringtone.module.setting.EnableDebugActivity

class VersionPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    init {
        layoutResource = 2131493017
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val manager = context.packageManager
        val pi = manager.getPackageInfo(context.packageName, 0)
        val contact = holder.itemView.findViewById<TextView>(R.id.contactInfo)
        contact.text = pi.versionName
    }

    override fun onClick() {
        context.startActivity(Intent(context, EnableDebugActivity::class.java))
    }
}
