package com.syrino.ringtone.module.discovery.datasource

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork

import kotlinx.coroutines.CoroutineScope

class DiscoveryWorkDataSourceFactory(private val context: Context,
                                     private val workApi: PepperWorkApi, private val subTag: String,
                                     private val coroutineScope: CoroutineScope, private val tag: String) : DataSource.Factory<Int, PepperWork>() {

    val workSource = MutableLiveData<DiscoveryWorkDataSource>()

    override fun create(): DataSource<Int, PepperWork> {
        val source = DiscoveryWorkDataSource(context, workApi, subTag, coroutineScope, tag)
        workSource.postValue(source)

        return source
    }
}
