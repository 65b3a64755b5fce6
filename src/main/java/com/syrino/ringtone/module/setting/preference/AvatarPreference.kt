/*
 * Shows the current account's avatar in a preference row with a custom layout. Each bind looks up
 * the avatar URL on the IO dispatcher, stores it in avatarUrl and passes it to the
 * SimpleDraweeView on the main thread. notifyChanged is made public so the settings fragment can
 * force a rebind after an upload.
 */
package com.syrino.ringtone.module.setting.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.syrino.ringtone.utils.AccountUtils

class AvatarPreference(context: Context, attrs: AttributeSet): Preference(context, attrs){

    var avatarUrl: String? = null
    init {
        layoutResource = R.layout.preference_avatar
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder){
        super.onBindViewHolder(holder)
        // A fresh lookup runs on every bind, so avatarUrl holds the result of the latest one.
        GlobalScope.launch(Dispatchers.IO) {
            avatarUrl = AccountUtils.getCurrentAccountAvatar(context)
            
            withContext(Dispatchers.Main){
                holder.itemView.findViewById<SimpleDraweeView>(R.id.avatar) .apply {
                    setImageURI(avatarUrl)
                }
            }
        }

    }

    public override fun notifyChanged() = super.notifyChanged()
}
