package com.syrino.ringtone.module.common.base

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

open class BaseDialogFragment : DialogFragment() {

    val pointViewModel: PointViewModel by activityViewModels()

    fun checkUserLevelUp() = LevelUpChecker.checkUserLevelUp(requireActivity(), pointViewModel)

    fun checkLevelUpByUserLevelDetail(userLevelDetail: UserLevelDetail) =
        LevelUpChecker.checkLevelUpByUserLevelDetail(requireActivity(), userLevelDetail)
}
