/*
 * Pages account search results matching a name from AccountApi, sending the current account id
 * with each request and running every load on an IO coroutine in the given scope. loadInitial
 * always starts at offset 0 and publishes its first page to searchAccountsLiveData. It reports a
 * total of MAX_WORK_LOAD_COUNT when the page is full, or the page length when it is short or
 * empty, and loadRange then fetches later offsets.
 */
package com.syrino.ringtone.module.search.datasource

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PositionalDataSource

import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.model.account.SearchAccount
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NetworkState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserWorkDataSource(private val context: Context, private val accountApi: AccountApi,
    private val name: String, private val coroutineScope: CoroutineScope) :
    PositionalDataSource<SearchAccount>() {
    /**
     * Each load posts loading, then success or an error, from the IO thread. When a request
     * throws, only the error state is posted and the callback gets no result.
     */
    val netWorkState = MutableLiveData<NetworkState>()
    /**
     * Holds only the first page from loadInitial.
     */
    private val _searchAccountsLiveData = MutableLiveData<List<SearchAccount>>()
    val searchAccountsLiveData: LiveData<List<SearchAccount>> = _searchAccountsLiveData

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<SearchAccount>) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)
                val accountId = AccountUtils.getCurrentAccountId(context)
                // The current account id is sent with the name, offset and count.
                val accountResult = accountApi.findPepperProfileByNameLike(
                    name,
                    params.startPosition.toLong(),
                    params.loadSize.toLong(),
                    accountId
                )
                callback.onResult(accountResult.accountSearchResults)
                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }

    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<SearchAccount>) {

        // The position is fixed at 0, so the size is the requested initial size capped at 1000,
        // and any requested start position is ignored.
        val loadSize = PositionalDataSource.computeInitialLoadSize(params, 0, MAX_WORK_LOAD_COUNT)

        coroutineScope.launch(Dispatchers.IO) {
            try {
                netWorkState.postValue(NetworkState.loading)

                val accountId = AccountUtils.getCurrentAccountId(context)
                LogUtils.println("当前用户id:${accountId}")
                val accountResult = accountApi.findPepperProfileByNameLike(
                    name,
                    0,
                    loadSize.toLong(),
                    accountId
                )
                var accounts = accountResult.accountSearchResults

                if (accounts.isEmpty())
                    callback.onResult(accounts, 0, accounts.size)
                else if (accounts.size >= loadSize) {
                    accounts = accounts.subList(0, loadSize)
                    // With loadSize 30, a reply of 30 or more is cut to 30 and reports 1000 items
                    // so loadRange continues from 30; a reply of 12 reports 12 and ends the list.
                    callback.onResult(accounts, 0, MAX_WORK_LOAD_COUNT)
                } else
                    callback.onResult(accounts, 0, accounts.size)

                _searchAccountsLiveData.postValue(accounts)

                netWorkState.postValue(NetworkState.success)
            } catch (e: Exception) {
                e.printStackTrace()
                netWorkState.postValue(NetworkState.error("Network error"))
            }
        }
    }
}

/**
 * This constant is file-private, so it does not clash with the same-named constant beside
 * MusicWorkDataSource; here it caps the reported total at 1000.
 */
private const val MAX_WORK_LOAD_COUNT: Int = 1000
