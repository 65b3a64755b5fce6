/*
 * Loads one recommendation list, chosen by tag and subTag, page by page for the Paging library.
 * Both loads run on the IO dispatcher in the supplied coroutine scope. Each asks workApi for a
 * start position and size together with the current account id, converts every returned item with
 * toPepperWork and hands the result to the paging callback. Observers follow progress through
 * netWorkState, which moves from loading to success or to an error. The first page is also
 * published on pepperWorksLiveData.
 */
package com.syrino.ringtone.module.discovery.datasource

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PositionalDataSource

import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NetworkState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiscoveryWorkDataSource(
    private val context: Context,
    private val workApi: PepperWorkApi,
    private val subTag: String,
    private val coroutineScope: CoroutineScope,
    private val tag: String
) : PositionalDataSource<PepperWork>() {
    /**
     * Updated with postValue because the loads run on IO threads, where LiveData's setValue would
     * throw.
     */
    val netWorkState = MutableLiveData<NetworkState>()
    private val _pepperWorksLiveData = MutableLiveData< List<PepperWork>>()
    val pepperWorksLiveData: LiveData<List<PepperWork>> = _pepperWorksLiveData

    override fun loadRange(
        params: LoadRangeParams,
        callback: LoadRangeCallback<PepperWork>
    ) {
        // Called for positions after the first page, which happens only while the reported total
        // is larger than what has been loaded.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)
                val pepperWorkEx = workApi.findPepperWorkByRecommend(
                    params.startPosition.toLong(), params.loadSize.toLong(), tag, subTag, AccountUtils.getCurrentAccountId(
                        context
                    )
                )
                val pepperWorks = pepperWorkEx.pepperWorks.map { recommendPepperWork ->
                    recommendPepperWork.toPepperWork()
                }
                callback.onResult(pepperWorks)
                netWorkState.postValue(NetworkState.success)
            }catch (e: Exception) {
                e.printStackTrace()
                // Failures are caught here and reported only through netWorkState.
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<PepperWork>
    ) {
        // 1000 is the total assumed by the Paging helpers; a first request with start 0 and size
        // 30 gives position 0 and size 30, and the size is capped so that position plus size stays
        // within 1000.
        val firstLoadPosition = computeInitialLoadPosition(params, 1000)
        val firstLoadSize = computeInitialLoadSize(params, firstLoadPosition, 1000)
        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)
                val currentAccountId = AccountUtils.getCurrentAccountId(context)
                LogUtils.println("初次加载：${firstLoadPosition} ${firstLoadSize} ${subTag}")
                val pepperWorkEx = workApi.findPepperWorkByRecommend(
                    firstLoadPosition.toLong(), firstLoadSize.toLong(), tag, subTag, currentAccountId
                )
                var pepperWorks = pepperWorkEx.pepperWorks.map { recommendPepperWork ->
                    recommendPepperWork.toPepperWork()
                }
                // A full first page is trimmed to the requested size, because the server may
                // return more, and the total is reported as 1000 so later ranges are still loaded.
                // A short page is taken as the end of the list.
                if (pepperWorks.isNotEmpty() && pepperWorks.size >= firstLoadSize) {
                    // For a request of 30 that returns 35 items, only the first 30 are kept.
                    pepperWorks = pepperWorks.subList(0, firstLoadSize)
                    callback.onResult(pepperWorks, firstLoadPosition, 1000)

                } else {
                    // If 12 items come back for position 0, the total becomes 12 and no further
                    // ranges are requested.
                    callback.onResult(pepperWorks, firstLoadPosition, firstLoadPosition + pepperWorks.size)
                }
                // Only this first page, after trimming, is published here; pages from loadRange go
                // to the callback alone.
                _pepperWorksLiveData.postValue(pepperWorks)
                netWorkState.postValue(NetworkState.success)
            }catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }
}
