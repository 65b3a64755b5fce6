/*
 * Exposes one link-extraction request to the UI as LiveData. The request runs on the IO
 * dispatcher, emits a loading state first, and then emits either a success carrying the response
 * data or an error message.
 */
package com.syrino.ringtone.module.extract.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.ExtractApi
import com.syrino.ringtone.model.extract.ExtractEntity

import kotlinx.coroutines.Dispatchers

class ExtractViewModel : ViewModel() {
    protected val extractApi = ApiClient.createService(ExtractApi::class.java)

    /**
     * 发送解析请求
     */
    fun extractVideoLink(url:String): LiveData<Resource<ExtractEntity>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val response = extractApi.extract(url=url)
            // Only code 100 counts as success. Any other code emits the fixed failure message and
            // drops the data, while thrown exceptions report their message.
            if (response.code == 100) {
                emit(Resource.success(response.data))
            } else {
                emit(Resource.error("解析失败"))
            }
        } catch (e: Exception) {
            emit(Resource.error("Network Error ${e.message}"))
        }
    }
}
