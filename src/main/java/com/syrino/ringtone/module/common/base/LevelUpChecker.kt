package com.syrino.ringtone.module.common.base

import androidx.fragment.app.FragmentActivity
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.module.setting.SharedPrefsContract
import com.syrino.ringtone.module.userlevel.view.LevelUpFragment
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel
import com.syrino.ringtone.utils.SharedPrefsUtils

/**
 * The level-up check every base class shares. It runs on the activity, so a sheet that closes
 * right after asking still gets its answer shown.
 */
internal object LevelUpChecker {

    fun checkUserLevelUp(activity: FragmentActivity, pointViewModel: PointViewModel) {
        pointViewModel.getUserLevelDetail(activity).observe(activity) {
            if (it.status == Status.SUCCESS) it.data?.let { detail -> checkLevelUpByUserLevelDetail(activity, detail) }
        }
    }

    // A level above the stored one shows LevelUpFragment; nothing stored yet is not a rise.
    fun checkLevelUpByUserLevelDetail(activity: FragmentActivity, detail: UserLevelDetail) {
        val stored = SharedPrefsUtils.getInt(SharedPrefsContract.KEY_USER_LEVEL, SharedPrefsContract.DEFAULT_USER_LEVEL, activity)
        if (stored != SharedPrefsContract.DEFAULT_USER_LEVEL && detail.level > stored)
            LevelUpFragment.newInstance().show(activity.supportFragmentManager, "level_up")
        SharedPrefsUtils.putInt(SharedPrefsContract.KEY_USER_LEVEL, detail.level, activity)
    }
}
