/*
 * Pages a profile's list of works from the remote work API for one of three list kinds: uploaded,
 * collected or downloaded. The paging library calls loadInitial first and then loadRange for later
 * pages. Each load runs on an IO coroutine in the supplied scope, and the fetched items are mapped
 * to PepperWork before they go to the paging callback. Both loads shift the requested position
 * back by the shared offset counter before querying the server. Downloaded works also need the
 * current account token.
 */
package com.syrino.ringtone.module.profile.datasource

import android.content.Context

import androidx.paging.PositionalDataSource

import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.PepperWorkEx
import com.syrino.ringtone.module.profile.view.ProfilePagerType
import com.syrino.ringtone.utils.AccountUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Passed to the paging helpers as the total item count, so the initial position and size are
 * clamped to fit within 1000 items.
 */
private const val MAX_WORK_LOAD_COUNT = 1000

class ProfilePagerDataSource(
    private val context: Context,
    private val type: ProfilePagerType,
    private val accountId: Long,
    private val workApi: PepperWorkApi,
    private val coroutineScope: CoroutineScope
) : PositionalDataSource<PepperWork>() {
    /**
     * Subtracted from every position the paging library asks for; with offset 3, a request for
     * position 20 queries the server from 17.
     */
    var offset = 0

    fun addOffset(value: Int) {
        offset += value
    }

    fun resetOffset() {
        offset = 0
    }

    /**
     * A thrown exception is only printed, so no result is delivered for that range.
     */
    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<PepperWork>) {
        // The position is widened to Long before the offset is taken, since the API takes Long
        // arguments.
        val startPosition = params.startPosition.toLong() - offset
        val loadSize = params.loadSize.toLong()
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val exModel: PepperWorkEx = when (type) {
                    ProfilePagerType.UPLOAD -> {
                        workApi.findPepperWorkByAccountId(accountId, startPosition, loadSize)
                    }
                    ProfilePagerType.COLLECTION -> {
                        workApi.findCollectedPepperWorkByAccountId(accountId, startPosition, loadSize)
                    }
                    ProfilePagerType.DOWNLOADS -> {
                        // With no stored token, an empty page with total 0 is used instead of
                        // calling the API.
                        val token = AccountUtils.getCurrentAccountToken(context)
                        token?.let {
                            workApi.findDownloadedPepperWorkByAccountId(
                                it,
                                accountId,
                                startPosition,
                                loadSize
                            )
                        } ?: PepperWorkEx(emptyList(), false, 0L)
                    }
                }
                callback.onResult(
                    exModel.pepperWorks.map { it.toPepperWork() }
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<PepperWork>
    ) {
        // The offset is taken after the helper has rounded and clamped the requested position, so
        // the shifted value is both the server start and the position reported back.
        val initialPosition = computeInitialLoadPosition(params, MAX_WORK_LOAD_COUNT) - offset
        // The size is computed from the already shifted position, so it is clamped against that
        // value rather than the raw request.
        val initialLoadSize = computeInitialLoadSize(params, initialPosition, MAX_WORK_LOAD_COUNT)
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val exModel: PepperWorkEx = when (type) {
                    ProfilePagerType.UPLOAD -> {
                        workApi.findPepperWorkByAccountId(accountId, initialPosition.toLong(), initialLoadSize.toLong())
                    }
                    ProfilePagerType.COLLECTION -> {
                        workApi.findCollectedPepperWorkByAccountId(accountId, initialPosition.toLong(), initialLoadSize.toLong())
                    }
                    ProfilePagerType.DOWNLOADS -> {
                        val token = AccountUtils.getCurrentAccountToken(context)
                        token?.let {
                            workApi.findDownloadedPepperWorkByAccountId(
                                it,
                                accountId,
                                initialPosition.toLong(),
                                initialLoadSize.toLong()
                            )
                        } ?: PepperWorkEx(emptyList(), false, 0L)
                    }
                }
                // The server's total, narrowed to Int, tells the paged list how many items exist
                // in all.
                callback.onResult(
                    exModel.pepperWorks.map { it.toPepperWork() },
                    initialPosition,
                    exModel.total.toInt()
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
