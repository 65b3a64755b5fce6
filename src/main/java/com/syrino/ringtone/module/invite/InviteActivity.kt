/*
 * Shows the invite screen. The activity only inflates activity_invite, and other screens open it
 * through newIntent, which builds an explicit intent with no extras.
 */
package com.syrino.ringtone.module.invite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syrino.ringtone.R

class InviteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, InviteActivity::class.java)
    }
}
