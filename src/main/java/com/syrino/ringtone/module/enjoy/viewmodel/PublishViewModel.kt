package com.syrino.ringtone.module.enjoy.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.MediaUtils
import com.syrino.ringtone.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers

class PublishViewModel : ViewModel() {
    /**
     * Starts as null, so observers see no crop until updateCropResult runs.
     */
    private val _cropResult = MutableLiveData<UploadMediaFile>(null)
    val cropResult: LiveData<UploadMediaFile> = _cropResult

    private val _titleList = MutableLiveData<MutableList<String>>()
    val titleList: LiveData<MutableList<String>> = _titleList

    private val tempCropFiles: ArrayList<Uri> = arrayListOf()

    fun updateCropResult(uploadMediaFile: UploadMediaFile) {
        _cropResult.value = uploadMediaFile
    }

    fun initTitleList(list: MutableList<String>) {
        _titleList.value = list
    }

    fun updateTitleList(
        position: Int,
        title: String
    ) {
        // Changes the list in place without reassigning value, so observers are not notified.
        // Position must be in range or set throws.
        _titleList.value?.set(position, title)
    }

    fun deleteTitleByPosition(position: Int) {
        // Also mutates in place and does not notify. Indices after position shift down by one.
        _titleList.value?.removeAt(position)
    }

    fun addTempCropFile(uri: Uri) {
        tempCropFiles.add(uri)
    }

    /**
     * Emits loading, then success with the scan result. Deletion runs on the IO dispatcher. URIs
     * that resolve to no path are skipped.
     */
    fun clearTempCropFiles(context: Context): LiveData<Resource<Boolean>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))

            val filePaths = arrayListOf<String>()
            tempCropFiles.forEach {
                val path = FileUtils.getRealPathFromURI(it, context)
                if (path != null) {
                    filePaths.add(path)
                    File(path).delete()
                }
            }

            // Only paths that resolved are passed, including ones whose delete failed.
            val res = MediaUtils.scanFiles(context, filePaths.toTypedArray())
            emit(Resource.success(res))
        }
    }
}
