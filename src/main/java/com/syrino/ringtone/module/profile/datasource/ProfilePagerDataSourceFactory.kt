/*
 * Supplies the paging library with a new ProfilePagerDataSource, built from the same fixed
 * parameters, each time one is requested. It also publishes that newest source through LiveData,
 * so observers can reach the current instance and its offset.
 */
package com.syrino.ringtone.module.profile.datasource

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.profile.view.ProfilePagerType

import kotlinx.coroutines.CoroutineScope

class ProfilePagerDataSourceFactory(
    private val context: Context,
    private val type: ProfilePagerType,
    private val accountId: Long,
    private val workApi: PepperWorkApi,
    private val coroutineScope: CoroutineScope
) : DataSource.Factory<Int, PepperWork>() {
    /**
     * Holds the source most recently created; postValue delivers it on the main thread after
     * create has already returned.
     */
    val workSource = MutableLiveData<ProfilePagerDataSource>()

    override fun create(): DataSource<Int, PepperWork> {
        val source = ProfilePagerDataSource(context, type, accountId, workApi, coroutineScope)
        workSource.postValue(source)
        return source
    }
}
