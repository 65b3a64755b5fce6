package com.syrino.ringtone.module.common.base

import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private val pointViewModel: PointViewModel by activityViewModels()

    // Callers read it as a function.
    fun getPointViewModel(): PointViewModel = pointViewModel

    fun checkUserLevelUp() = LevelUpChecker.checkUserLevelUp(requireActivity(), pointViewModel)

    fun checkLevelUpByUserLevelDetail(userLevelDetail: UserLevelDetail) =
        LevelUpChecker.checkLevelUpByUserLevelDetail(requireActivity(), userLevelDetail)
}
