/*
 * Caches one paged list of works per tag, each backed by a data source factory stored under the
 * same tag so a later refresh can invalidate that tag's current source. createWorkSourceByTag must
 * run for a tag first, or refreshDataSourceByTag does nothing and getCurrentList returns null for
 * it. Hot accounts are fetched separately on the IO dispatcher, emitting loading and then success
 * or an error message.
 */
package com.syrino.ringtone.module.discovery.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.model.account.HotAccount
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.viewmodel.BaseViewModel
import com.syrino.ringtone.module.home.datasource.WorkDataSourceFactory
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.Dispatchers

class HottestViewModel : BaseViewModel() {

    /**
     * Keyed by tag, so repeat calls for one tag get the same LiveData and share one loading
     * pipeline.
     */
    private val hottestList: MutableMap<String, LiveData<PagedList<PepperWork>>> = hashMapOf()
    private val factoryMap: MutableMap<String, WorkDataSourceFactory> = hashMapOf()

    fun createWorkSourceByTag(
        context: Context,
        tag: String
    ): LiveData<PagedList<PepperWork>> {
        return if (hottestList[tag] == null) {
            val factory = WorkDataSourceFactory(
                context, workApi, "", viewModelScope, tag
            )

            // Pages of 10 after a first load of 20; with placeholders off, the list holds only
            // loaded items.
            val config = PagedList.Config.Builder()
                .setPageSize(10)
                .setInitialLoadSizeHint(20)
                .setEnablePlaceholders(false)
                .build()

            val pagedSource = LivePagedListBuilder(factory, config)
                .build()

            hottestList[tag] = pagedSource
            factoryMap[tag] = factory
            return pagedSource
        } else {
            hottestList[tag]!!
        }
    }

    fun refreshDataSourceByTag(
        tag: String
    ): LiveData<Resource<*>> {
        return liveData {
            emit(Resource.loading(null))
            // Invalidating makes the paged list request a fresh source from the factory; success
            // is emitted once invalidate returns, not when new data arrives.
            factoryMap[tag]?.workSource?.value?.invalidate()
            emit(Resource.success(null))
        }
    }

    /* Works which loaded currently */
    fun getCurrentList(tag: String): List<PepperWork>? = hottestList[tag]?.value?.snapshot()


    fun getHotAccount(
        context: Context
    ): LiveData<Resource<List<HotAccount>>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val result = accountApi.getHotAccount()
                emit(Resource.success(result.hotAccounts))
            } catch (e: Exception) {
                // Any exception maps to the same network error text.
                emit(Resource.error(context.getString(R.string.error_network_error)))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        LogUtils.d("Main Model destroyed")
    }
}
