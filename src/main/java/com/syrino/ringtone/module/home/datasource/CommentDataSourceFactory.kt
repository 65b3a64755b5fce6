/*
 * Builds a new CommentDataSource each time paging asks for one, with the same account, work, sort
 * mode, API and scope. Each new source is also published through commentSource so observers can
 * reach the current one.
 */
package com.syrino.ringtone.module.home.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.syrino.ringtone.api.interfaces.CommentApi
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import kotlinx.coroutines.CoroutineScope

class CommentDataSourceFactory(
    private val accountId: Long,
    private val workId: Long,
    private val mode: CommentSortMode,
    private val commentApi: CommentApi,
    private val coroutineScope: CoroutineScope
) : DataSource.Factory<Int, PepperCommentWithLikeness>() {

    val commentSource = MutableLiveData<CommentDataSource>()

    override fun create(): DataSource<Int, PepperCommentWithLikeness> {
        val source =
            CommentDataSource(accountId, workId, mode, commentApi, coroutineScope)
        // postValue is used because create may run off the main thread, so observers receive the
        // new source asynchronously.
        commentSource.postValue(source)
        return source
    }
}
