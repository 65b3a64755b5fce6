/*
 * Shows a screen with a rotating cover image and a button that stores the "pepper_radar"
 * preference, creates the shared RadarManager if needed and opens the radar. On every resume, once
 * that preference is true, the radar is opened again with callbacks that finish this activity. The
 * toolbar home item also closes the screen.
 */
package com.syrino.ringtone.module.extract.view

import android.os.Bundle
import android.view.MenuItem
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.button.MaterialButton
import com.syrino.ringtone.R
import com.syrino.ringtone.RingtoneApplication

import app.base.common.feature.radar.manager.RadarCallbackAdapter
import app.base.common.feature.radar.manager.RadarManager
import app.base.common.util.PreferenceUtils

import n.b.a.j

class OpenRadarActivity : j(R.layout.activity_open_radar) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        z(findViewById(R.id.toolbar))
        v()?.n(false)
        v()?.m(true)
        v()?.o(R.drawable.ic_baseline_close_24)

        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        findViewById<AppCompatImageView>(R.id.radarHelperCover).startAnimation(rotateAnimation)

        findViewById<MaterialButton>(R.id.buttonOpenRadar).setOnClickListener {
            // Set before opening so that later onResume calls reopen the radar automatically;
            // "pepper_radar_first" is cleared only after openRadar returns.
            PreferenceUtils.setBoolean("pepper_radar", true, this@OpenRadarActivity)
            val application = RingtoneApplication.getInstance()
            // Double-checked creation of the shared radar manager
            val radarManager = RadarManager.instance ?: synchronized(RadarManager) {
                // The second null check inside the lock stops two callers from each creating a
                // manager; only the first one created is stored.
                RadarManager.instance ?: RadarManager.create(application).also { RadarManager.instance = it }
            }
            radarManager.openRadar(this@OpenRadarActivity)
            PreferenceUtils.setBoolean(
                "pepper_radar_first",
                false,
                this@OpenRadarActivity
            ) // 标记为已使用过
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Home finishes the screen; any other item goes to the superclass.
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // One lambda is passed both directly and through RadarCallbackAdapter, so either route
        // closes this screen.
        val finishFun = { finish() }
        // Defaults to false, so a first visit opens nothing until the button is pressed.
        if (PreferenceUtils.getBoolean("pepper_radar", false, this)) {
            val application = RingtoneApplication.getInstance()
            // Double-checked creation of the shared radar manager
            val radarManager = RadarManager.instance ?: synchronized(RadarManager) {
                RadarManager.instance ?: RadarManager.create(application).also { RadarManager.instance = it }
            }
            radarManager.openRadar(
                this,
                finishFun,
                RadarCallbackAdapter(this, finishFun)
            )
        }
    }
}
