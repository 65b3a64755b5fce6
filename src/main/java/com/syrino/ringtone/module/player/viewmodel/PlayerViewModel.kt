/*
 * Holds player-screen state as LiveData and fetches a single PepperWork from the network. The
 * view-pager action starts at AUTO_SWITCH and changes only through setCurrentViewPagerAction,
 * which keeps its mutable holder private. The other flags and buffers are public MutableLiveData
 * that any holder of the view model can set. Each findPepperWorkByPepperWorkId call returns a new
 * LiveData that emits loading and then either success or error.
 */
package com.syrino.ringtone.module.player.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWorkRes
import com.syrino.ringtone.module.player.view.CurrentViewPagerAction

import kotlinx.coroutines.Dispatchers

class PlayerViewModel: ViewModel() {
    // 下面是关于viewPager是否能滑动的数据
    private val _currentViewPagerAction = MutableLiveData(CurrentViewPagerAction.AUTO_SWITCH)
    val currentViewPagerAction: LiveData<CurrentViewPagerAction> = _currentViewPagerAction

    fun setCurrentViewPagerAction(action: CurrentViewPagerAction) {
        // Uses setValue, so this must be called on the main thread.
        _currentViewPagerAction.value = action
    }


    private val workApi = ApiClient.createService(PepperWorkApi::class.java)
    val refreshCommentCount = MutableLiveData<Boolean>()
    val isSeekBaeDragging = MutableLiveData(false)
    val refreshPlaylist = MutableLiveData<Int>()
    val audioBytes = MutableLiveData<ByteArray>()

    fun findPepperWorkByPepperWorkId(pepperWorkId: Long): LiveData<Resource<PepperWorkRes>> {
        // The liveData builder runs this block on the IO dispatcher once the result is observed,
        // so every call makes its own request.
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val pepperWorkRes = workApi.findPepperWorkByPepperWorkId(pepperWorkId)
                emit(Resource.success(pepperWorkRes))
            } catch(e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }
    }
}
