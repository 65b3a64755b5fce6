/*
 * Builds a new WorkDataSource with the same settings each time the pager asks for one. It
 * publishes each new source through workSource, so observers can follow the netWorkState of the
 * current source.
 */
package com.syrino.ringtone.module.home.datasource

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork
import kotlinx.coroutines.CoroutineScope

class WorkDataSourceFactory(
    private val context: Context,
    private val workApi: PepperWorkApi,
    private val policy: String,
    private val coroutineScope: CoroutineScope,
    private val channel: String,
    private val tag: String = ""
) :
    DataSource.Factory<Int, PepperWork>() {
     val workSource = MutableLiveData<WorkDataSource>()

    override fun create(): DataSource<Int, PepperWork> {
        val source =WorkDataSource(context, workApi, policy, coroutineScope, channel, tag)
        // postValue is used so that create can run on any thread.
        workSource.postValue(source)
        return source
    }
}
