/*
 * Builds paged search-account sources for one name query and publishes each newly created source
 * through LiveData, so observers can reach whichever source is current.
 */
package com.syrino.ringtone.module.search.datasource

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.model.account.SearchAccount
import kotlinx.coroutines.CoroutineScope

class UserWorkDataSourceFactory(
    private val context: Context,
    private val accountApi: AccountApi,
    private val name: String,
    private val coroutineScope: CoroutineScope
) : DataSource.Factory<Int, SearchAccount>() {
    val workSource = MutableLiveData<UserWorkDataSource>()
    override fun create(): DataSource<Int, SearchAccount> {
        val source = UserWorkDataSource(context, accountApi, name, coroutineScope)
        // postValue is used because Paging may call create off the main thread, and each
        // invalidation creates a fresh source that replaces the published one.
        workSource.postValue(source)
        return source
    }
}
