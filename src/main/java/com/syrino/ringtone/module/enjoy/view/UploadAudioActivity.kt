/*
 * Entry screen for uploading audio. The launch type picks the background and texts. Two cards open
 * a bottom sheet: one to pick a local file, one to pick one of the user's uploaded works, and both
 * get the same type. The current profile loads in the background; the works card needs it and does
 * nothing until it arrives.
 */
package com.syrino.ringtone.module.enjoy.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.card.MaterialCardView
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.utils.AccountUtils

private const val NORMAL_UPLOAD = 0
private const val VARIABLE_FILTER = 1
private const val AUDIO_EDITOR = 2
private const val SOUND_OPTIMIZE = 3

class UploadAudioActivity : AppCompatActivity(R.layout.activity_upload_audio) {
    companion object {
        /**
         * The type is stored under "upload_origin", the key onCreate reads back.
         */
        fun newIntent(context: Context, type: Int) =
            Intent(context, UploadAudioActivity::class.java)
                .putExtra("upload_origin", type)
    }

    private val profileViewModel by lazy {
        ViewModelProvider(this).get(ProfileViewModel::class.java)
    }

    private var uploadOriginType = AUDIO_EDITOR
    private var profile: PepperProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        intent?.let {
            // A missing extra means AUDIO_EDITOR. Only AUDIO_EDITOR and SOUND_OPTIMIZE change the
            // layout; any other value keeps its defaults.
            uploadOriginType = it.getIntExtra("upload_origin", AUDIO_EDITOR)
            when (uploadOriginType) {
                AUDIO_EDITOR -> {
                    findViewById<ConstraintLayout>(R.id.uploadBackground).setBackgroundResource(R.mipmap.bg_activity_audio_editor)
                    findViewById<TextView>(R.id.uploadTitle).text = resources.getString(R.string.audio_editor_title)
                    findViewById<TextView>(R.id.uploadSubTitle).text = resources.getString(R.string.audio_editor_information)
                }
                SOUND_OPTIMIZE -> {
                    findViewById<ConstraintLayout>(R.id.uploadBackground).setBackgroundResource(R.mipmap.bg_activity_sound_optimize)
                    findViewById<TextView>(R.id.uploadTitle).text = resources.getString(R.string.sound_optimize_title)
                    findViewById<TextView>(R.id.uploadSubTitle).text = resources.getString(R.string.sound_optimize_information)
                }
            }
        }
        // A null result keeps whichever profile was loaded before.
        profileViewModel.getCurrentProfile(this).observe(this, Observer<PepperProfileEx?> {
            if (it != null) {
                profile = it.pepperProfile
            }
        })
        findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener {
            finish()
        }
        findViewById<MaterialCardView>(R.id.localUpload).setOnClickListener {
            // The local picker opens in single selection, passing on this screen's type.
            UploadLocalAudioFragment.newInstance(SINGLE_SELECTION, uploadOriginType)
                .show(supportFragmentManager, "")
        }
        findViewById<MaterialCardView>(R.id.uploadWork).setOnClickListener {
            // When requireLogin returns true, the tap stops here and no sheet opens.
            if (AccountUtils.requireLogin(this)) {
                return@setOnClickListener
            }
            // With no profile loaded yet, the tap shows nothing.
            profile?.let { profileForUploadWork ->
                UploadWorkFragment.newInstance(profileForUploadWork, uploadOriginType)
                    .show(supportFragmentManager, "")
            }
        }
    }
}
