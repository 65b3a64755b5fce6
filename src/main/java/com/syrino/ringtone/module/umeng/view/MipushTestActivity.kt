/*
 * Displays the "body" extra of a push message that the Umeng notification-click base activity
 * passes to onMessage. onCreate binds the text view first, and onMessage then logs each non-null
 * body and shows the non-empty ones.
 */
package com.syrino.ringtone.module.umeng.view

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.syrino.ringtone.R
import com.umeng.message.UmengNotifyClickActivity

class MipushTestActivity : UmengNotifyClickActivity() {

    companion object {
        private val TAG = MipushTestActivity::class.java.name
    }

    private var mipushTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mipush)

        mipushTextView = findViewById<View>(R.id.mipushTextView) as TextView
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)

        val body = intent.getStringExtra("body")
        body?.let {
            Log.i(TAG, it)

            // A null body is skipped by let, while an empty one is still logged but leaves the
            // text unchanged.
            if (!TextUtils.isEmpty(it)) {
                runOnUiThread {
                    mipushTextView!!.text = it
                }
            }

        }

    }
}
