/*
 * Loads pages of PepperWork items for the Paging library from the recommendation endpoint, sending
 * the current account id and this source's fixed channel, policy and tag. Each load runs on an IO
 * coroutine in the supplied scope and hands its result to the pager callback later. loadInitial
 * picks the start and size, bounded by 1000 items, and loadRange fetches the ranges the pager asks
 * for afterwards. Both report loading, success or error through netWorkState.
 */
package com.syrino.ringtone.module.home.datasource

import android.content.Context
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

/**
 * The list is treated as holding at most this many items: it bounds the initial position and size
 * and is the total reported after a full first page.
 */
private const val MAX_WORK_LOAD_COUNT = 1000

class WorkDataSource(
    private val context: Context,
    private val workApi: PepperWorkApi,
    private val policy: String,
    private val coroutineScope: CoroutineScope,
    private val channel: String,
    private val tag: String
) :
    PositionalDataSource<PepperWork>() {
    /**
     * 当前页状态
     */
    val netWorkState = MutableLiveData<NetworkState>()

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<PepperWork>) {
        // The method returns at once, and the callback is called later from the IO thread.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // postValue is needed off the main thread; when values are posted close together,
                // observers may see only the last of them.
                netWorkState.postValue(NetworkState.loading)
                //分页加载
                val accountId = AccountUtils.getCurrentAccountId(context)
                // startPosition and loadSize go out as offset and count, so start 60 with size 20
                // asks for items 60 to 79.
                val ringtones = workApi.findPepperWorkByRecommend(
                    params.startPosition.toLong(),
                    params.loadSize.toLong(),
                    channel,
                    policy,
                    accountId,
                    tag
                )
                val pepperWorks = ringtones.pepperWorks.map { it.toPepperWork() }

                // An empty page ends the list; on an exception the callback is not called and only
                // the state changes.
                callback.onResult(pepperWorks)
                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                // The same message is posted for every exception; details appear only in the
                // printed stack trace.
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<PepperWork>
    ) {
        // With requested start 0, page size 20 and load size 60, the position is 0 and the size is
        // min(60, 1000 - 0) = 60.
        val pageNum = PositionalDataSource.computeInitialLoadPosition(params, MAX_WORK_LOAD_COUNT)
        val pageSize = PositionalDataSource.computeInitialLoadSize(params, pageNum, MAX_WORK_LOAD_COUNT)
        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)
                //分页加载
                val accountId = AccountUtils.getCurrentAccountId(context)
                LogUtils.println("初次加载：$pageNum $pageSize $policy")
                val ringtones = workApi.findPepperWorkByRecommend(
                    pageNum.toLong(),
                    pageSize.toLong(),
                    channel,
                    policy,
                    accountId,
                    tag
                )
                // For a size of 60, 45 results give a total of 0 + 45 = 45, while 60 results give
                // 1000.
                val pepperWorks = ringtones.pepperWorks.map { it.toPepperWork() }
                // A full page reports 1000 as the total; a short page ends the list.
                callback.onResult(pepperWorks, pageNum, if (pepperWorks.size < pageSize) pageNum + pepperWorks.size else MAX_WORK_LOAD_COUNT)
                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }
}
