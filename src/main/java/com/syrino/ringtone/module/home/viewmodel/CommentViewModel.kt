/*
 * Supplies the comment screen for one work: each method wraps one API or database call in a
 * LiveData that first emits a loading Resource, then a success Resource or, on any exception, an
 * error Resource with the message "Network Error". createCommentSourceByMode builds the paged
 * comment list and stores its factory in commentDataSource. refreshCommentDataSource reads that
 * lateinit field, so it must run only after createCommentSourceByMode, or the access throws.
 * Account id and token are fetched from AccountUtils on every call, and several methods stop after
 * emitting only loading when a token, database or profile is missing, leaving observers in the
 * loading state.
 */
package com.syrino.ringtone.module.home.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.CommentApi
import com.syrino.ringtone.api.interfaces.CommunityApi
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.comment.PepperComment
import com.syrino.ringtone.model.comment.PepperCommentEx
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.home.datasource.CommentDataSourceFactory
import com.syrino.ringtone.module.home.datasource.CommentSortMode
import com.syrino.ringtone.utils.AccountUtils
import kotlinx.coroutines.Dispatchers

class CommentViewModel : ViewModel() {

    /**
     * Factory behind the most recently built paged list; each createCommentSourceByMode call
     * replaces it, so a refresh only reaches the latest list's source.
     */
    private lateinit var commentDataSource: CommentDataSourceFactory

    /**
     * One service instance per API interface, created when the view model is constructed and
     * shared by every call below.
     */
    private val accountApi = ApiClient.createService(AccountApi::class.java)
    private val communityApi = ApiClient.createService(CommunityApi::class.java)
    private val commentApi = ApiClient.createService(CommentApi::class.java)
    private val pepperWorkApi = ApiClient.createService(PepperWorkApi::class.java)

    /**
     * Runs on IO; the response's pepperWork is converted with toPepperWork before emitting, and an
     * exception thrown during that conversion also becomes the error resource.
     */
    fun getPepperWork(workId: Long): LiveData<Resource<PepperWork>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val response = pepperWorkApi.findPepperWorkByPepperWorkId(workId)
            val pepperWork = response.pepperWork.toPepperWork()
            emit(Resource.success(pepperWork))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error("Network Error"))
        }
    }

    fun getCreatorProfile(context: Context, creatorId: Long): LiveData<Resource<PepperProfileEx>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                // return@liveData ends the block with no success or error emitted, so without a
                // token observers only ever see loading.
                val token = AccountUtils.getCurrentAccountToken(context) ?: return@liveData
                val response = accountApi.findPepperProfileByAccountId(token, creatorId)
                emit(Resource.success(response))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * With no dispatcher argument this block runs on liveData's default dispatcher,
     * Dispatchers.Main.immediate, unlike the IO blocks in the other methods.
     */
    fun getCommentCount(context: Context, workId: Long): LiveData<Resource<Long>> = liveData {
        emit(Resource.loading(null))
        try {
            val accountId = AccountUtils.getCurrentAccountId(context)
            // A single-item page is enough to read the total count
            val response = commentApi.getPepperCommentByPepperWorkId(accountId, 0, 1, workId, 1)
            emit(Resource.success(response.total))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error("Network Error"))
        }
    }

    fun getCommentList() {
    }

    fun createCommentSourceByMode(
        context: Context,
        workId: Long,
        mode: CommentSortMode = CommentSortMode.LIKECOUNT
    ): LiveData<PagedList<PepperCommentWithLikeness>> {
        val accountId = AccountUtils.getCurrentAccountId(context)

        // The factory is given viewModelScope, so coroutines it launches in that scope are
        // cancelled when this view model is cleared.
        commentDataSource = CommentDataSourceFactory(accountId, workId, mode, commentApi, viewModelScope)

        // With page size 1 and an initial load hint of 5, the first load asks for about five
        // comments and each later load asks for one more; without placeholders the list size
        // counts only loaded items.
        val pagedListConfig = PagedList.Config.Builder()
            .setPageSize(1)
            .setInitialLoadSizeHint(5)
            .setEnablePlaceholders(false)
            .build()

        // Each call returns a new LiveData; observers of a list built earlier stay on the earlier
        // factory.
        return LivePagedListBuilder(commentDataSource, pagedListConfig).build()
    }

    /**
     * Invalidating the current DataSource makes the paged list pull a fresh source from the
     * factory and reload. If commentSource has no value yet, nothing is invalidated but success is
     * still emitted.
     */
    fun refreshCommentDataSource() = liveData<Resource<Any>>(Dispatchers.IO) {
        emit(Resource.loading(null))
        commentDataSource.commentSource.value?.invalidate()
        emit(Resource.success(null))
    }

    /**
     * Needs both an account id and a token; the success value is the unliked flag of the like
     * record in the response.
     */
    fun likeCommentByWorkId(context: Context, commentId: Long, workId: Long): LiveData<Resource<Boolean>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context) ?: return@liveData
                val response = commentApi.likePepperCommentByPepperCommentId(token, accountId, commentId, workId)
                emit(Resource.success(response.like.unliked))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * Same flow as liking, but it calls the unlike endpoint, and the success value is again the
     * response's unliked flag.
     */
    fun unlikeCommentByWorkId(context: Context, commentId: Long, workId: Long): LiveData<Resource<Boolean>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context) ?: return@liveData
                val response = commentApi.unLikePepperCommentByPepperCommentId(token, accountId, commentId, workId)
                emit(Resource.success(response.like.unliked))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * Three lookups can end the block after loading only: no database instance, no local profile
     * with an account name, or no token. The profile name is sent as the comment's creator name.
     */
    fun insertComment(context: Context, replyToId: Long, content: String, workId: Long): LiveData<Resource<PepperComment>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val db = AppDatabase.getInstance(context) ?: return@liveData
                val accountId = AccountUtils.getCurrentAccountId(context)
                val creatorName = db.profileDao().getProfileByAccountId(accountId)?.account?.name ?: return@liveData
                val token = AccountUtils.getCurrentAccountToken(context) ?: return@liveData
                val response = commentApi.insertPepperComment(
                    token,
                    accountId,
                    replyToId,
                    content,
                    workId,
                    creatorName
                )
                emit(Resource.success(response.pepperComment))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    fun reportComment(context: Context, commentId: Long, workId: Long) = liveData<Resource<Any>>(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val accountId = AccountUtils.getCurrentAccountId(context)
            // Unlike the other methods, a missing token throws ErrorGettingTokenException, which
            // the catch below turns into the error resource instead of leaving observers on
            // loading.
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            communityApi.reportComment(token, accountId, commentId, workId)
            emit(Resource.success(null))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error("Network Error"))
        }
    }

    fun deleteComment(context: Context, commentId: Long, workId: Long): LiveData<Resource<PepperComment>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val db = AppDatabase.getInstance(context) ?: return@liveData
                val accountId = AccountUtils.getCurrentAccountId(context)
                // Deletion only proceeds when a local profile with a name exists
                val creatorName = db.profileDao().getProfileByAccountId(accountId)?.account?.name ?: return@liveData
                // A null token skips the request, and success is still emitted with null data.
                val token = AccountUtils.getCurrentAccountToken(context)
                var response: PepperCommentEx? = null
                if (token != null) {
                    response = commentApi.deletePepperComment(token, accountId, commentId, workId)
                }
                emit(Resource.success(response?.pepperComment))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    override fun onCleared() {
        super.onCleared()
    }
}
