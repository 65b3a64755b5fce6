/*
 * Shows a fixed contact string in a preference row with its own layout and copies it to the
 * clipboard when tapped. The text is read from the preference's XML attributes, falls back to "no
 * info" when unset, and is written into the contactInfo TextView on each bind.
 */
package com.syrino.ringtone.module.setting.preference

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.ToastUtils

class ContactInfoPreference(context: Context, attrs: AttributeSet): Preference(context, attrs) {

    var contactInfo: String = "no info"

    init {
        layoutResource = R.layout.preference_contactinfo
        // Index 0 is the first attribute of the ContactInfoPreference styleable; the typed array
        // is recycled once read.
        context.obtainStyledAttributes(attrs, R.styleable.ContactInfoPreference).apply {
            getString(0)?.let {
                contactInfo = it
            }
            recycle()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder){
        super.onBindViewHolder(holder)

        holder.itemView.findViewById<TextView>(R.id.contactInfo).apply {
            text = contactInfo
        }
    }

    override fun onClick(){
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled with the app name, and the toast confirms the copy.
        val clipData = ClipData.newPlainText(context.getString(R.string.app_name), contactInfo)
        clipboardManager.setPrimaryClip(clipData)

        ToastUtils.show(context, R.string.copy_success)
    }

}
