/*
 * Builds paged search results for works by keyword and for accounts by name, and runs one-shot
 * hot-search queries. Each create call makes a data source factory and wraps it in a
 * LivePagedListBuilder. It stores the factory and a derived list LiveData in maps keyed by the
 * search string. The getters and refresh methods read those maps, so they need the matching create
 * call to have run first for the same string. Hot words and hot music are fetched on the IO
 * dispatcher and reported as loading, then as success or error.
 */
package com.syrino.ringtone.module.search.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.account.SearchAccount
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.PepperWorkEx
import com.syrino.ringtone.module.search.HotSearchWord
import com.syrino.ringtone.module.search.datasource.MusicWorkDataSourceFactory
import com.syrino.ringtone.module.search.datasource.UserWorkDataSourceFactory
import com.syrino.ringtone.utils.NetworkState
import kotlinx.coroutines.Dispatchers

class SearchViewModel : ViewModel() {
    private val pepperWorkApi: PepperWorkApi = ApiClient.createService(PepperWorkApi::class.java)
    private val accountApi: AccountApi = ApiClient.createService(AccountApi::class.java)
    /**
     * Keyed by the search string; calling create again with the same string replaces the entry,
     * while earlier LiveData stays with whoever already observes it.
     */
    private val musicList = HashMap<String, LiveData<PagedList<PepperWork>>>()
    private val userList = HashMap<String, LiveData<PagedList<SearchAccount>>>()
    private val pepperWorkList = HashMap<String, LiveData<List<PepperWork>>>()
    private val searchAccountList = HashMap<String, LiveData<List<SearchAccount>>>()
    private val musicFactoryMap = HashMap<String, MusicWorkDataSourceFactory>()
    private val userFactoryMap = HashMap<String, UserWorkDataSourceFactory>()
    private val _networkState = MutableLiveData<NetworkState>()
    private var networkState: LiveData<NetworkState> = _networkState

    fun createWorkSourceByKeyword(
        context: Context,
        keyword: String
    ): LiveData<PagedList<PepperWork>> {
        val pepperWorkDataSourceFactory =
            MusicWorkDataSourceFactory(context, pepperWorkApi, keyword, viewModelScope)
        // With these settings the first load asks for 20 items (two pages of 10) and each later
        // load asks for 10; without placeholders the list holds only loaded items.
        val config = PagedList.Config.Builder()
            .setPageSize(10)
            .setInitialLoadSizeHint(20)
            .setEnablePlaceholders(false)
            .build()
        val pagedList =
            LivePagedListBuilder(pepperWorkDataSourceFactory, config).build()
        musicFactoryMap[keyword] = pepperWorkDataSourceFactory
        // Whenever workSource holds a new data source, this follows that source's
        // pepperWorksLiveData rather than staying on the old one.
        val list = pepperWorkDataSourceFactory.workSource.switchMap {
            it.pepperWorksLiveData
        }
        pepperWorkList[keyword] = list
        return pagedList
    }

    fun getPepperWorks(keyword: String): LiveData<List<PepperWork>> {
        // Throws NullPointerException unless createWorkSourceByKeyword has run for this keyword.
        return pepperWorkList[keyword]!!
    }

    fun refreshDataSourceByKeyword(keyword: String): LiveData<Resource<Any>> = liveData {
        emit(Resource.loading(null))
        // Invalidating makes the paged list get a fresh data source from the factory and reload;
        // if no factory or source exists for the keyword, nothing is invalidated, but success is
        // still emitted.
        musicFactoryMap[keyword]?.workSource?.value?.invalidate()
        emit(Resource.success(null))
    }

    fun createWorkSourceByName(
        context: Context,
        name: String
    ): LiveData<PagedList<SearchAccount>> {
        val workDataSourceFactory =
            UserWorkDataSourceFactory(context, accountApi, name, viewModelScope)
        val config = PagedList.Config.Builder()
            .setPageSize(10)
            .setInitialLoadSizeHint(20)
            .setEnablePlaceholders(false)
            .build()
        val pepperWorkList = LivePagedListBuilder(workDataSourceFactory, config).build()
        userFactoryMap[name] = workDataSourceFactory
        // Same pattern as the keyword search: the list LiveData tracks whichever data source
        // workSource currently holds.
        val list = workDataSourceFactory.workSource.switchMap { it.searchAccountsLiveData }
        searchAccountList.put(name, list)
        return pepperWorkList
    }

    fun getSearchAccounts(name: String): LiveData<List<SearchAccount>> {
        // Throws NullPointerException unless createWorkSourceByName has run for this name.
        return searchAccountList[name]!!
    }

    fun refreshDataSourceByName(name: String): LiveData<Resource<Any>> = liveData {
        emit(Resource.loading(null))
        userFactoryMap[name]?.workSource?.value?.invalidate()
        emit(Resource.success(null))
    }

    fun getNetworkState(): LiveData<NetworkState> {
        return networkState
    }

    fun getHotSearchWord(context: Context): LiveData<Resource<List<HotSearchWord>>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        // Any exception from the call becomes an error carrying the localized network-error
        // string, and the exception itself is discarded.
        try {
            val works = pepperWorkApi.getHotSearchWord()
            emit(Resource.success(works))
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    fun getHotSearchMusic(context: Context): LiveData<Resource<PepperWorkEx>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val works = pepperWorkApi.getHotSearchMusic()
            emit(Resource.success(works))
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }
}
