/*
 * Pages search results of works whose name matches a keyword, fetching each range from
 * PepperWorkApi on an IO coroutine in the given scope. Paging calls loadInitial first, which picks
 * the start and size, publishes the first page and reports a total that decides whether loadRange
 * is called for later offsets. Both loads post loading, then success or an error, to netWorkState.
 */
package com.syrino.ringtone.module.search.datasource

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

/**
 * Cap on the total item count reported to paging, and so on how far later ranges reach.
 */
private const val MAX_WORK_LOAD_COUNT = 1000

class MusicWorkDataSource
    (private val context: Context,
    private val workApi: PepperWorkApi,
    private val keyword: String,
    private val coroutineScope: CoroutineScope
) :
    PositionalDataSource<PepperWork>() {
    // When a request throws, only the error state is posted and the callback gets no result.
    val netWorkState = MutableLiveData<NetworkState>()
    // Set only by loadInitial, with the trimmed first page; later ranges do not update it.
    private val _pepperWorksLiveData = MutableLiveData<List<PepperWork>>()
    val pepperWorksLiveData: LiveData<List<PepperWork>> = _pepperWorksLiveData

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<PepperWork>) {
        // postValue is used because these writes happen on the IO thread, not the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)
                val accountId = AccountUtils.getCurrentAccountId(context)
                LogUtils.println("继续加载：${params.startPosition} ${params.loadSize} ${keyword}")
                val pepperWorkPageResult = workApi.findPepperWorkByNameLike(
                    keyword,
                    params.startPosition.toLong(),
                    params.loadSize.toLong()
                )
                val pepperWorks = pepperWorkPageResult.pepperWorks.map { it.toPepperWork() }
                callback.onResult(pepperWorks)

                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<PepperWork>) {
        // The requested start is rounded down to a page boundary and kept within 1000; for
        // example, start 45 with page size 20 gives 40.
        val position = computeInitialLoadPosition(params, MAX_WORK_LOAD_COUNT)
        val loadSize = computeInitialLoadSize(params, position, MAX_WORK_LOAD_COUNT)

        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)

                val accountId = AccountUtils.getCurrentAccountId(context)
                val pepperWorkPageResult = workApi.findPepperWorkByNameLike(keyword, position.toLong(), loadSize.toLong())
                var pepperWorks = pepperWorkPageResult.pepperWorks.map { it.toPepperWork() }

                // A full page reports MAX_WORK_LOAD_COUNT as the total so paging keeps requesting
                // ranges. An empty page reports an empty list and a short page reports where it
                // ends; either ends the list.
                if (pepperWorks.isEmpty())
                    callback.onResult(pepperWorks, 0, 0)
                else if (pepperWorks.size >= loadSize) {
                    pepperWorks = pepperWorks.subList(0, loadSize)
                    // At position 0 with loadSize 30, a reply of 35 is cut to 30 and reports 1000
                    // items, so loadRange continues from offset 30; a reply of 12 reports 12 and
                    // the list stops there.
                    callback.onResult(pepperWorks, position, MAX_WORK_LOAD_COUNT)
                } else
                    callback.onResult(pepperWorks, position, position + pepperWorks.size)

                _pepperWorksLiveData.postValue(pepperWorks)

                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

}
