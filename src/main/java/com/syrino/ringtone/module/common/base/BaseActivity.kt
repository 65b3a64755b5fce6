package com.syrino.ringtone.module.common.base

import androidx.activity.viewModels
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

open class BaseActivity(@LayoutRes contentLayoutId: Int) : AppCompatActivity(contentLayoutId) {

    val pointViewModel: PointViewModel by viewModels()

    fun checkUserLevelUp() = LevelUpChecker.checkUserLevelUp(this, pointViewModel)

    fun checkLevelUpByUserLevelDetail(userLevelDetail: UserLevelDetail) =
        LevelUpChecker.checkLevelUpByUserLevelDetail(this, userLevelDetail)
}
