package com.syrino.ringtone.module.common.base

import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private val activityPointViewModel: PointViewModel by activityViewModels()

    // Callers read it as a function.
    fun getPointViewModel(): PointViewModel = activityPointViewModel

    fun checkUserLevelUp() = LevelUpChecker.checkUserLevelUp(requireActivity(), activityPointViewModel)
}
