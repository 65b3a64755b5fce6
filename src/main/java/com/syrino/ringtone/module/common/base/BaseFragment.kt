package com.syrino.ringtone.module.common.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

open class BaseFragment : Fragment {

    constructor() : super()

    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    val pointViewModel: PointViewModel by activityViewModels()

    fun checkUserLevelUp() = LevelUpChecker.checkUserLevelUp(requireActivity(), pointViewModel)

    fun checkLevelUpByUserLevelDetail(userLevelDetail: UserLevelDetail) =
        LevelUpChecker.checkLevelUpByUserLevelDetail(requireActivity(), userLevelDetail)
}
