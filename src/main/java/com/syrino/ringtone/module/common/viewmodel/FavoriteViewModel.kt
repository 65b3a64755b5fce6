/*
 * Checks and toggles whether the signed-in account has collected a work, using the remote work
 * API. Each method returns a new LiveData whose block runs on the IO dispatcher. It emits a
 * loading state first, then either the server response or a generic error. Both methods read the
 * current account id and token from AccountUtils on every call. A missing token is thrown and
 * reaches observers as the same error as a network failure.
 */
package com.syrino.ringtone.module.common.viewmodel

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.work.AccountPepperCollectionEx
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils

import kotlinx.coroutines.Dispatchers

class FavoriteViewModel : ViewModel(){

    /**
     * One service proxy is created per ViewModel and shared by both requests.
     */
    private val workApi = ApiClient.createService(PepperWorkApi::class.java)

    /**
     * Each call builds a separate LiveData, so observe the returned object rather than calling
     * again to refresh. The liveData builder starts its block only once the LiveData has an active
     * observer.
     */
    fun isFavorite(context: Context, workId : Long): LiveData<Resource<WorkCollected>> = liveData(
        Dispatchers.IO
    ){
        emit(Resource.loading(null)) // 发送loading 加载中
        try {
            val id = AccountUtils.getCurrentAccountId(context)
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()

            val response = workApi.isPepperWorkCollected(token, id, workId)
            emit(Resource.success(data = response))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error(msg = "Network Error"))
        }
    }

    fun favoritePepperWork(context: Context,workId : Long, isCollected: Boolean): LiveData<Resource<AccountPepperCollectionEx>> = liveData(
        Dispatchers.IO
    ) {
        emit(Resource.loading(null)) // 发送loading 加载中
        try {
            val id = AccountUtils.getCurrentAccountId(context)
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()

            // isCollected is the state before the action. True removes the collection and false
            // adds it, so passing the state the UI currently shows toggles it.
            val response = if (isCollected) {
                LogUtils.d("deleting collected...")
                workApi.deleteCollectPepperWork(token,id,workId)
            } else {
                workApi.collectPepperWork(token, id, workId)
            }

            emit(Resource.success(data = response))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error(msg = "Network Error", data = null))
        }
    }

}
