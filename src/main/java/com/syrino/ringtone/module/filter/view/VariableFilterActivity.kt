/*
 * Offers two ways to pick audio for filtering: a local file or one of the user's works, each
 * opened as a dialog fragment. The current profile is observed in onCreate and cached in a field.
 * The works option needs both a login and that cached profile; the local option needs neither.
 */
package com.syrino.ringtone.module.filter.view

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.card.MaterialCardView
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.module.enjoy.view.UploadLocalAudioFragment
import com.syrino.ringtone.module.enjoy.view.UploadWorkFragment
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.utils.AccountUtils

/**
 * Passed as the second argument to both upload dialogs.
 */
private const val VARIABLE_FILTER = 0

class VariableFilterActivity : AppCompatActivity(R.layout.activity_variable_filter) {
    private var profile: PepperProfile? = null
    private val profileViewModel: ProfileViewModel by lazy {
        ViewModelProvider(this).get(ProfileViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Null deliveries keep the last profile rather than clearing it.
        profileViewModel.getCurrentProfile(this).observe(this, Observer<PepperProfileEx?> {
            if (it != null) {
                profile = it.pepperProfile
            }
        })
        findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener { finish() }
        findViewById<MaterialCardView>(R.id.localUpload).setOnClickListener {
            UploadLocalAudioFragment.newInstance(1, VARIABLE_FILTER, true)
                .show(supportFragmentManager, "")
        }
        findViewById<MaterialCardView>(R.id.uploadWork).setOnClickListener {
            // When requireLogin returns true, the tap ends here without opening anything.
            if (AccountUtils.requireLogin(this)) {
                return@setOnClickListener
            }
            // If the profile has not arrived yet, the tap does nothing.
            profile?.also {
                UploadWorkFragment.newInstance(it, VARIABLE_FILTER, true)
                    .show(supportFragmentManager, "")
            }
        }
    }
}
