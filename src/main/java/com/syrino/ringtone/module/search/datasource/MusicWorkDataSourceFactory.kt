/*
 * Builds a new MusicWorkDataSource for the fixed keyword each time paging asks for one, as it does
 * after the previous source is invalidated. It posts that source to workSource so observers can
 * follow the current source's netWorkState and first-page data.
 */
package com.syrino.ringtone.module.search.datasource

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork

import kotlinx.coroutines.CoroutineScope

class MusicWorkDataSourceFactory(private val context: Context,
                                 private val workApi: PepperWorkApi, private val keyword: String,
                                 private val coroutineScope: CoroutineScope) : DataSource.Factory<Int, PepperWork>() {

    val workSource = MutableLiveData<MusicWorkDataSource>()

    override fun create(): DataSource<Int, PepperWork> {
        val source = MusicWorkDataSource(context, workApi, keyword, coroutineScope)
        workSource.postValue(source)

        return source
    }
}
