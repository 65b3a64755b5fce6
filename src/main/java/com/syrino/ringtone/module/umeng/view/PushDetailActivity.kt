/*
 * Declares an activity with an empty companion, plus a file-private intent key for push info.
 */
package com.syrino.ringtone.module.umeng.view

import androidx.appcompat.app.AppCompatActivity

private const val KEY_PUSH_INFO = "key_push_info"

class PushDetailActivity : AppCompatActivity() {

    companion object

}
