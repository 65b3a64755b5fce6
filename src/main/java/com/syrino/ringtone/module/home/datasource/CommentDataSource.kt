/*
 * Loads comments for one work page by page through CommentApi, using the account, sort mode and
 * work given at construction. Both loads run on the IO dispatcher in the supplied scope and pass
 * their results to the paging callback from there. Only the initial load reports the server's
 * total, which gives the list its full size. If a request throws, the exception is printed and the
 * callback is never called.
 */
package com.syrino.ringtone.module.home.datasource

import androidx.paging.PositionalDataSource
import com.syrino.ringtone.api.interfaces.CommentApi
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommentDataSource(
    private val accountId: Long,
    private val workId: Long,
    private val mode: CommentSortMode,
    private val commentApi: CommentApi,
    private val coroutineScope: CoroutineScope
) : PositionalDataSource<PepperCommentWithLikeness>() {

    override fun loadRange(
        params: LoadRangeParams,
        callback: LoadRangeCallback<PepperCommentWithLikeness>
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val result = commentApi.getPepperCommentByPepperWorkId(
                    accountId, params.startPosition.toLong(),
                    params.loadSize.toLong(), workId, mode.mode
                )
                callback.onResult(result.pepperCommentWithLikeness)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<PepperCommentWithLikeness>
    ) {
        // Positions are clamped as if 1000 items existed. For example, a requested start of 0 and
        // a size of 30 give start 0 and size min(30, 1000 − 0) = 30.
        val startPosition = computeInitialLoadPosition(params, MAX_COMMENT_LOAD_COUNT)
        val loadSize = computeInitialLoadSize(params, startPosition, MAX_COMMENT_LOAD_COUNT)

        coroutineScope.launch(Dispatchers.IO) {
            try {
                val result = commentApi.getPepperCommentByPepperWorkId(
                    accountId, startPosition.toLong(),
                    loadSize.toLong(), workId, mode.mode
                )
                // Paging requires the total to be at least startPosition plus the number of items
                // returned.
                callback.onResult(result.pepperCommentWithLikeness, startPosition, result.total.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
