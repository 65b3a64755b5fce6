/*
 * Shows level rights for either users or producers, chosen by an intent extra that defaults to
 * USER_TYPE. It sets up the toolbar first. On a fresh start it loads all rights through
 * PointViewModel.getLevelRights and keeps those whose levelType equals the chosen type. It hosts
 * them in a PrivilegeFragment whose label mode follows the same type.
 */
package com.syrino.ringtone.module.userlevel.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel
import com.syrino.ringtone.utils.ToastUtils

const val USER_TYPE = 1
const val PRODUCER_TYPE = 2
private const val PRIVILEGE_EXTRA_TYPE = "privilege_extra_type"

/**
 * The level rights of one kind: user levels or producer titles, as the server's levelType says.
 */
class PrivilegeActivity : AppCompatActivity(R.layout.activity_privilege) {

    private val pointViewModel by viewModels<PointViewModel>()

    companion object {
        fun newIntent(context: Context, type: Int): Intent =
            Intent(context, PrivilegeActivity::class.java).putExtra(PRIVILEGE_EXTRA_TYPE, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any value other than PRODUCER_TYPE, including a missing extra, gets the user-level title
        // and the USER_LEVEL fragment mode.
        val type = intent.getIntExtra(PRIVILEGE_EXTRA_TYPE, USER_TYPE)
        findViewById<TextView>(R.id.toolbarTitle).text = if (type == PRODUCER_TYPE) "称号特权" else "等级特权"
        findViewById<AppCompatImageButton>(R.id.leftToolbarButton).setOnClickListener {
            finish()
        }
        // After recreation the fragment manager restores the fragment, so returning here avoids a
        // second load and replace. The toolbar lines above still run because the views are new.
        if (savedInstanceState != null) return
        pointViewModel.getLevelRights(this).observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    // Copied into an ArrayList because the fragment stores it with
                    // putParcelableArrayList; null data gives an empty list.
                    val list = ArrayList(it.data.orEmpty().filter { privilege -> privilege.levelType == type })
                    supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.privilegeContainer,
                            PrivilegeFragment.newInstance(list, if (type == PRODUCER_TYPE) ACHIEVEMENT_TITLE else USER_LEVEL)
                        )
                        .commit()
                }
                Status.ERROR -> ToastUtils.show(this, it.msg)
                else -> {}
            }
        }
    }
}
