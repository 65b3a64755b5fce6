/*
 * Shared ViewModel base that wraps account and favorite-work API calls in LiveData streams. Each
 * public method builds a liveData block on the IO dispatcher, emits a loading Resource, reads the
 * current account token through AccountUtils, and calls one or two API services. It then emits
 * success with the result or error with a fixed message. Subclasses inherit both protected
 * services for their own requests.
 */
package com.syrino.ringtone.module.common.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.work.AccountPepperCollectionEx
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.Dispatchers

open class BaseViewModel : ViewModel() {
    /**
     * Services are built once per ViewModel instance and reused by every request, including those
     * made by subclasses.
     */
    protected val accountApi = ApiClient.createService(AccountApi::class.java)
    protected val workApi = ApiClient.createService(PepperWorkApi::class.java)

    fun isFavorite(
        context: Context,
        workId: Long
    ): LiveData<Resource<WorkCollected>> {
        // The block runs only while the returned LiveData has an active observer, so the request
        // starts on observation. Exceptions are caught here and turned into an error Resource.
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val accountId = AccountUtils.getCurrentAccountId(context)
                // A missing token stops the method before any network call and ends in the same
                // error path as a failed request.
                val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
                val work = workApi.isPepperWorkCollected(token, accountId, workId)
                emit(Resource.success(work))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }
    }

    fun favoritePepperWork(
        context: Context,
        workId: Long
    ): LiveData<Resource<AccountPepperCollectionEx>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
                // Reads the current state first so that one call toggles it: collected works are
                // removed and others are added.
                val isCollected = workApi.isPepperWorkCollected(token, accountId, workId)
                val work = if (isCollected.collected) {
                    LogUtils.d("deleting collected...")
                    workApi.deleteCollectPepperWork(token, accountId, workId)
                } else {
                    workApi.collectPepperWork(token, accountId, workId)
                }
                emit(Resource.success(work))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error", null))
            }
        }
    }

    fun getAccountAvatar(context: Context, accountId: Long): LiveData<Resource<String>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
                val prof = accountApi.findPepperProfileByAccountId(token, accountId)
                // Any exception, including a failed lookup, yields an error with no stack trace
                // printed.
                emit(Resource.success(prof.pepperProfile.account.avatar))
            } catch (e: Exception) {
                emit(Resource.error("Network error"))
            }
        }
    }
}
