/*
 * Turns on debug options after the icon is tapped twenty times. Each tap restarts a breathing
 * animation, vibrates on API 26 and later, and counts the tap. While debug options are still off,
 * taps 10 to 19 show the number of taps remaining. At exactly 20 the flag is stored under
 * KEY_DEBUG_OPTIONS_ENABLED, or a toast says it is already on. The counter is an activity field,
 * so it starts again at zero when the activity is recreated.
 */
package com.syrino.ringtone.module.setting

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.syrino.ringtone.R
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils

/**
 * 调试入口：连续点击界面中的图标20次开启调试模式
  */
class EnableDebugActivity : AppCompatActivity(R.layout.activity_enable_debug) {
    private lateinit var animator: Animator

    companion object {
        fun newIntent(context: Context) =
            Intent(context, EnableDebugActivity::class.java)
    }

    /**
     * VibrationEffect exists only from API 26, which is why the click handler checks the SDK level
     * before calling this.
     */
    private fun vibrate() {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            .apply {
                val effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrate(effect)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        animator = AnimatorInflater.loadAnimator(this, R.animator.icon_breath)
        animator.setTarget(findViewById<AppCompatImageView>(R.id.debugOptionFragmentIcon))
        findViewById<AppCompatImageView>(R.id.debugOptionFragmentIcon).setOnClickListener {

            // Ending first makes a tap during a running animation restart it from the beginning.
            animator.end()
            animator.start()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrate()

            // Example: on tap 12 with debug options off, the toast shows 8 taps remaining.
            count++
            if (!SharedPrefsUtils.getBoolean(
                    SharedPrefsContract.KEY_DEBUG_OPTIONS_ENABLED,
                    SharedPrefsContract.DEFAULT_DEBUG_OPTIONS_ENABLED, this
                ) && count in 10..19)
                ToastUtils.show(this, getString(R.string.preference_enter_debug_mode, 20 - count))

            // Only the exact count 20 triggers this, so the 21st and later taps do nothing more.
            if (count == 20) onEnableDebugOptions()
        }
    }

    private var count = 0

    /**
     * Reads the flag again and writes true only if it is not already set.
     */
    private fun onEnableDebugOptions() {
        if (SharedPrefsUtils.getBoolean(
                SharedPrefsContract.KEY_DEBUG_OPTIONS_ENABLED,
                SharedPrefsContract.DEFAULT_DEBUG_OPTIONS_ENABLED, this
            ))
            ToastUtils.show(this, R.string.about_debug_options_already_enabled)
        else {
            SharedPrefsUtils.putBoolean(
                SharedPrefsContract.KEY_DEBUG_OPTIONS_ENABLED,
                true,
                this
            )
            ToastUtils.show(this, R.string.about_debug_options_enabled)
        }
    }
}
