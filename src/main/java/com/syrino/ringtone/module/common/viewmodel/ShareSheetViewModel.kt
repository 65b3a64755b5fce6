/*
 * Supplies share-target lists for a share sheet, plus a flag that tells the sheet to close. Each
 * list getter wraps one ShareUtils call in a new liveData block. The list is therefore built when
 * first observed, on the builder's default main dispatcher. The close flag starts false and
 * changes only through setShareDialogState.
 */
package com.syrino.ringtone.module.common.viewmodel

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.ShareTargetItem
import com.syrino.ringtone.model.work.PepperWork

class ShareSheetViewModel : ViewModel() {

    /**
     * A new LiveData is returned per call, so each observed result triggers its own lookup.
     */
    fun getShareTargets(context: Context, pepperProfile: PepperProfile): LiveData<List<ShareTargetItem>> {
        return liveData {
            val shareTargets = ShareUtils.getTargets(context,pepperProfile)
            emit(shareTargets)
        }
    }

    /**
     * setShareDialogState assigns value directly, so it must be called on the main thread.
     */
    private val _closeShareDialog = MutableLiveData<Boolean>(false)
    private val closeShareDialog = _closeShareDialog

    fun setShareDialogState(close: Boolean) {
        _closeShareDialog.value = close
    }

    fun getShareDialogState(): LiveData<Boolean> = closeShareDialog

    fun getShareTargets(context: Context, pepperWork: PepperWork): LiveData<List<ShareTargetItem>> {
        return liveData {
            emit(ShareUtils.getNewTargets(context,pepperWork))
        }
    }

    fun getShareTargetsWithImage(context: Context, pepperProfile: PepperProfile): LiveData<List<ShareTargetItem>> {
        return liveData {
            emit(ShareUtils.getTargetsWithImage(context, pepperProfile))
        }
    }

}
