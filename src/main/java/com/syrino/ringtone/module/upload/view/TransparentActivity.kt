/*
 * An activity that only shows the activity_transparent layout, with newIntent building an explicit
 * intent that starts it.
 */
package com.syrino.ringtone.module.upload.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.syrino.ringtone.R

class TransparentActivity : Activity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, TransparentActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transparent)
    }

}
