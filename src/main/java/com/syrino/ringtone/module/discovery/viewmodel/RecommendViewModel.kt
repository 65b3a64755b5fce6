/*
 * Loads recommendation lists for a discovery screen: one paged list per tag, built lazily through
 * a data source factory, plus three one-shot lists fetched from the work API in coroutines. Every
 * loader writes to one shared network state, so observers see whichever loader reported last.
 * Paged lists forward their state through the mediator. The one-shot fetches post loading and then
 * success or error from background threads. Call createWorkSourceByTag for a tag before
 * getCurrentList, or the snapshot is null.
 */
package com.syrino.ringtone.module.discovery.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.viewmodel.BaseViewModel
import com.syrino.ringtone.module.home.datasource.WorkDataSourceFactory
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecommendViewModel : BaseViewModel() {

    val editorChoiceList = MutableLiveData<List<PepperWork>>()
    val aiRecommendList = MutableLiveData<List<PepperWork>>()
    val eventList = MutableLiveData<List<PepperWork>>()
    /**
     * Caches paged lists by tag, so repeated calls reuse the same LiveData and data source.
     */
    private val recommendList = HashMap<String, LiveData<PagedList<PepperWork>>>()

    private val _networkState = MediatorLiveData<NetworkState>()
    val networkState: LiveData<NetworkState> get() = _networkState

    override fun onCleared() {
        super.onCleared()
        LogUtils.d("Main Model destroyed")
    }

    /**
     * 使用PagedList的方式加载
     */
    fun createWorkSourceByTag(
        context: Context,
        channel: String,
        tag: String
    ): LiveData<PagedList<PepperWork>> {
        // Only the tag keys the cache. A second call with tag "pop" returns the first list even if
        // the channel or context differ.
        if (recommendList[tag] == null) {
            val factory = WorkDataSourceFactory(
                context,
                workApi,
                "",
                viewModelScope,
                channel,
                tag
            )

            // With placeholders off, the list size counts only loaded items, which arrive ten at a
            // time.
            val listConfig = PagedList.Config.Builder()
                .setPageSize(10)
                .setInitialLoadSizeHint(10)
                .setEnablePlaceholders(false)
                .build()

            val workSource = LivePagedListBuilder(factory, listConfig).build()
            // switchMap follows whichever data source the factory currently exposes, so network
            // state still reaches the shared mediator after a source is replaced. Each new tag
            // adds one more source.
            _networkState.addSource(factory.workSource.switchMap { it.netWorkState }) { _networkState.value = it }
            recommendList[tag] = workSource
            return workSource
        } else {
            return recommendList[tag]!!
        }
    }

    fun getCurrentList(tag: String): List<PepperWork>? {
        // Returns null when the tag was never created or no list has been delivered yet. Otherwise
        // it returns the items loaded so far.
        return recommendList[tag]?.value?.snapshot()
    }

    fun getEditorChoices(context: Context, tag: String) {
        // This runs off the main thread, so every state and list update uses postValue rather than
        // setting the value directly.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _networkState.postValue(NetworkState.loading)
                val accountId = AccountUtils.getCurrentAccountId(context)
                val result = workApi.findPepperWorkByRecommend(0, 20, tag, accountId)
                editorChoiceList.postValue(result.pepperWorks.map { it.toPepperWork() })
                _networkState.postValue(NetworkState.success)
            } catch (ex: Exception) {
                _networkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    fun getAIRecommend(context: Context, tag: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _networkState.postValue(NetworkState.loading)
                val accountId = AccountUtils.getCurrentAccountId(context)
                // Same request as getEditorChoices, except the second number is 0 instead of 20.
                val result = workApi.findPepperWorkByRecommend(0, 0, tag, accountId)
                aiRecommendList.postValue(result.pepperWorks.map { it.toPepperWork() })
                _networkState.postValue(NetworkState.success)
            } catch (ex: Exception) {
                _networkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    fun getEventByTag(context: Context, tag: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _networkState.postValue(NetworkState.loading)
                val accountId = AccountUtils.getCurrentAccountId(context)
                // Unlike the other fetches, tag is passed as the last argument, after fixed
                // values.
                val result = workApi.findPepperWorkByRecommend(0, 30,
                    "event",  "", accountId, tag )
                eventList.postValue(result.pepperWorks.map { it.toPepperWork() })
                _networkState.postValue(NetworkState.success)
            } catch (ex: Exception) {
                _networkState.postValue(NetworkState.error("Network error"))
            }
        }
    }
}
