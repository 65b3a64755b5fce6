/*
 * Serves the discovery screen: it builds and caches one paged list of works per sub-tag, and turns
 * one-shot API calls into LiveData streams of Resource states. createWorkSourceBySubTag must run
 * for a sub-tag before refreshDataSourceByTag or getCurrentList can act on it, since all three
 * share the same sub-tag-keyed maps. The other getters each emit loading, then either success with
 * the response or an error carrying the network-error string.
 */
package com.syrino.ringtone.module.discovery.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.CommunityApi
import com.syrino.ringtone.model.banner.BannerList
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.viewmodel.BaseViewModel
import com.syrino.ringtone.module.discovery.TabTag
import com.syrino.ringtone.module.discovery.datasource.DiscoveryWorkDataSourceFactory
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NetworkState
import kotlinx.coroutines.Dispatchers

class DiscoveryViewModel : BaseViewModel() {

    private val communityApi = ApiClient.createService(CommunityApi::class.java)

    /**
     * Only the splash failure path writes here, so observers see it only while networkState has
     * not yet been reassigned to a data source's state.
     */
    private val _networkState = MutableLiveData<NetworkState>()

    // Follows the network state of the most recently created data source
    var networkState: LiveData<NetworkState> = _networkState
        private set
    /**
     * Both maps use the sub-tag as key; a list and its factory are always added together.
     */
    private val subTagList = HashMap<String, LiveData<PagedList<PepperWork>>>()
    private val factoryMap = HashMap<String, DiscoveryWorkDataSourceFactory>()

    val splashList = MutableLiveData<List<Map<String, String>>>()

    /**
     * The tag argument is used only when the sub-tag is first seen; later calls return the cached
     * list whatever tag is passed.
     */
    fun createWorkSourceBySubTag(
        context: Context,
        subTag: String,
        tag: String = "recommend"
    ): LiveData<PagedList<PepperWork>> {
        return if (subTagList[subTag] == null) {
            val sourceFactory =
                DiscoveryWorkDataSourceFactory(context, workApi, subTag, viewModelScope, tag)
            // The first load asks for 20 items, which is two pages of 10; with placeholders off, a
            // snapshot holds only loaded items.
            val config =
                PagedList.Config.Builder()
                    .setPageSize(10)
                    .setInitialLoadSizeHint(20)
                    .setEnablePlaceholders(false)
                    .build()

            val pagedList: LiveData<PagedList<PepperWork>> =
                LivePagedListBuilder(sourceFactory, config).build()

            // switchMap re-targets to each new source the factory creates after an invalidate.
            // Each new sub-tag replaces this reference, so observers already attached keep the
            // older stream.
            networkState = sourceFactory.workSource.switchMap { it.netWorkState }

            factoryMap[subTag] = sourceFactory
            subTagList[subTag] = pagedList
            pagedList
        } else {
            subTagList[subTag]!!
        }
    }

    /**
     * Invalidating makes the paged builder request a fresh source from the factory. Success is
     * emitted right after the invalidate, not when the reload finishes, and it is emitted even
     * when the tag is unknown or no source exists yet.
     */
    fun refreshDataSourceByTag(tag: String): LiveData<Resource<Any?>> {
        return liveData {
            emit(Resource.loading(null))
            factoryMap[tag]?.workSource?.value?.invalidate()
            emit(Resource.success(null))
        }
    }

    /**
     * Returns null if the sub-tag has no list yet or no page has arrived.
     */
    fun getCurrentList(tag: String): List<PepperWork>? {
        return subTagList[tag]?.value?.snapshot()
    }

    /**
     * Runs on the IO dispatcher; any exception becomes the same localized network-error message,
     * with no data.
     */
    fun getStyle(context: Context): LiveData<Resource<List<TabTag>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val subTags = workApi.getStyle()
                emit(Resource.success(subTags))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error), null))
            }
        }

    fun getSubTags(context: Context): LiveData<Resource<Map<String, List<Map<String, String>>>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val subTags = workApi.getSubTags()
                emit(Resource.success(subTags))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error), null))
            }
        }

    fun getBannerList(context: Context): LiveData<Resource<BannerList>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val bannerList = workApi.getBanners()
                emit(Resource.success(bannerList))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error), null))
            }
        }

    fun getSplashImage(context: Context): LiveData<Resource<List<Map<String, String>>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val splash = communityApi.getLaunchScreen()
                emit(Resource.success(splash))
            } catch (e: Exception) {
                // Also pushes the failure into the shared network state, which getStyle,
                // getSubTags and getBannerList do not.
                _networkState.postValue(NetworkState.error(context.getString(R.string.error_network_error)))
                emit(Resource.error(context.getString(R.string.error_network_error), null))
            }
        }

    /**
     * Makes the same launch-screen request as getSplashImage but leaves the network state
     * untouched.
     */
    fun launch(context: Context): LiveData<Resource<List<Map<String, String>>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val splash = communityApi.getLaunchScreen()
                emit(Resource.success(splash))
            } catch (e: Exception) {
                emit(Resource.error(context.getString(R.string.error_network_error), null))
            }
        }

    override fun onCleared() {
        super.onCleared()
        LogUtils.d("Main Model destroyed")
    }
}
