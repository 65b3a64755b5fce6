package com.syrino.ringtone.module.upload.viewmodel

import androidx.lifecycle.LiveDataScope
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.runBlocking

/**
 * Emits the upload progress of file number index as a LOADING Resource whose data is the percent
 * done; it carries no message, so the publish screen keeps its waiting dialog up.
 */
class UploadProgressCallback(
    private val block: UploadFilesBlock,
    private val scope: LiveDataScope<Resource<Any>>,
    private val token: String,
    private val accountId: Long,
    private val file: UploadMediaFile,
    private val accountName: String,
    private val index: Int
) : OSSProgressCallback<PutObjectRequest> {
    private var lastPercent = -1

    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        if (totalSize <= 0) return
        val percent = (currentSize * 100 / totalSize).toInt()
        // Only whole-percent steps are emitted.
        if (percent == lastPercent) return
        lastPercent = percent
        LogUtils.d("UPLOAD ${index + 1} ${file.name}: $percent%")
        runBlocking { scope.emit(Resource.loading(percent)) }
    }
}
