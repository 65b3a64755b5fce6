package com.syrino.ringtone.module.login.view

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.module.login.viewmodel.UserPortraitViewModel
import java.util.Calendar

/**
 * Fills the detail page with the stored nickname, avatar and birthday.
 */
class ProfileObserver(private val fragment: UserPortraitFragment) : Observer<PepperProfileEx?> {
    override fun onChanged(value: PepperProfileEx?) {
        val account = value?.pepperProfile?.account ?: return
        val view = fragment.view ?: return
        view.findViewById<AppCompatEditText>(R.id.nickname).setText(account.name)
        view.findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(account.avatar)
        view.findViewById<SimpleDraweeView>(R.id.background).setImageURI(account.avatar)
        // "0001-01-01" is the server's "no birthday".
        account.birthday.split("-").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 && it[0] > 1 }?.let {
            ViewModelProvider(fragment.requireActivity()).get(UserPortraitViewModel::class.java)
                .setDate(Calendar.getInstance().apply { set(it[0], it[1] - 1, it[2]) })
        }
    }
}
