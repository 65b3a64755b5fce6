package com.syrino.ringtone.module.upload.viewmodel

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads picked files through UploadFilesBlock, turns videos into mp3 first, and records files
 * extracted from share links.
 */
class UploadViewModel : ViewModel() {
    val workApi: PepperWorkApi = ApiClient.createService(PepperWorkApi::class.java)

    /** Works the server returned for this upload, in upload order. */
    val uploadWorkList: MutableList<PepperWork> = mutableListOf()

    /** 1-based index of the file being uploaded. */
    val _fileIndex = MutableLiveData<Int>()

    fun uploadFiles(context: Context, files: List<UploadMediaFile>): LiveData<Resource<Any>> = liveData {
        UploadFilesBlock(this@UploadViewModel, files, context).emitUploads(this)
    }

    /**
     * Extracts a video's sound into an mp3 in the cache dir; the result is the same file as audio.
     */
    suspend fun transcodeFile(context: Context, file: UploadMediaFile): Resource<UploadMediaFile> =
        withContext(Dispatchers.IO) {
            val videoPath = FileUtils.getRealPathFromURI(file.uri, context) ?: file.uri.path
                ?: return@withContext Resource.error<UploadMediaFile>("Cannot open file")
            val audioFile = FileUtils.getCacheFile(context, "transcode_${StringUtils.getTimeStamp()}.mp3")
            if (FFmpegUtils.covertVideoToAudio(videoPath, audioFile.canonicalPath) != 0 || !audioFile.exists()) {
                audioFile.delete()
                return@withContext Resource.error<UploadMediaFile>("转码失败")
            }
            Resource.success(
                file.copy(uri = Uri.fromFile(audioFile), size = audioFile.length().toInt(), type = PickFileType.AUDIO)
            )
        }

    /**
     * Reads a downloaded file's duration and artist, keeps it in the extracted-audio table and
     * hands it back as a one-item list.
     */
    fun buildExtractMediaFileAndSave(
        context: Context,
        name: String,
        uri: Uri,
        type: PickFileType
    ): LiveData<Resource<ArrayList<UploadMediaFile>>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, uri)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
            val author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: "Unknown"
            retriever.release()
            val size = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize.toInt() } ?: 0
            val file = UploadMediaFile(uri, name, author, duration, size, type, coverUri = null)
            AppDatabase.getInstance(context).extractedAudioDao().insertExtractedFile(arrayOf(file))
            emit(Resource.success(arrayListOf(file)))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error(e.message ?: "Cannot open file"))
        }
    }
}
