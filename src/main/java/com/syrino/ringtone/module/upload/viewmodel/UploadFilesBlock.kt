/*
 * Uploads picked media files one at a time and reports progress as a stream of Resource values
 * into a LiveData scope. For each file it transcodes videos through the view model, requests an
 * upload token from the work API, builds an OssManager from that token, uploads an optional cover
 * and then the audio, and parses the server callback into a work added to the view model's upload
 * list. A failure emits an error for that file and the loop moves on, and one success is emitted
 * after every file has been tried.
 */
package com.syrino.ringtone.module.upload.viewmodel

import android.content.Context
import androidx.lifecycle.LiveDataScope
import com.google.gson.Gson
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.api.oss.OssManager
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.model.work.PepperWorkRes
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.tencent.bugly.crashreport.CrashReport
import java.io.FileNotFoundException

/**
 * Holds the view model, whose transcoding, work API, file index and upload list the loop uses, and
 * the files to upload in list order.
 */
class UploadFilesBlock(
    private val viewModel: UploadViewModel,
    private val mediaFiles: List<UploadMediaFile>,
    private val context: Context
) {
    /**
     * Emits loading first and returns after a single error when the account token or name is
     * missing, so no success follows in that case; otherwise the caller sees loading and per-file
     * error values, then one success even if every file failed.
     */
    suspend fun emitUploads(
        liveDataScope: LiveDataScope<Resource<Any>>
    ) {
        liveDataScope.emit(Resource.loading(null))
        // 文件队列
        LogUtils.d("UPLOAD: "+ mediaFiles+".size")

        // 拿到账户
        val accountId = AccountUtils.getCurrentAccountId(context)
        val token = AccountUtils.getCurrentAccountToken(context)
        if( token == null ) {
            liveDataScope.emit(Resource.error("Error getting account token"))
            return
        }
        val accountName = AccountUtils.getCurrentAccountName(context)
        if( accountName == null ) {
            liveDataScope.emit(Resource.error("Error getting account name"))
            return
        }

        // 遍历文件队列逐个上传
        for (index in mediaFiles.indices) {
            var mediaFile = mediaFiles[index]

            // Only videos are transcoded; a failed transcode skips the file before the index is
            // posted, so the index can jump, e.g. from 1 to 3 when the second of three files
            // fails.
            if(mediaFile.type == PickFileType.VIDEO){
                liveDataScope.emit(Resource(Status.LOADING, null, context.getString(R.string.upload_transcoding)))
                val transcodeRes = viewModel.transcodeFile(context, mediaFile)
                if(transcodeRes.status == Status.SUCCESS){
                    // The transcoded file replaces the picked one for the rest of this iteration,
                    // so the size, name and uri used below come from it.
                    mediaFile = transcodeRes.data as UploadMediaFile
                    liveDataScope.emit(Resource(Status.LOADING, null, context.getString(R.string.upload_transcode_complete)))
                } else {
                    liveDataScope.emit(Resource.error(transcodeRes.msg?:context.getString(R.string.upload_transcode_error)))
                    continue
                }
            }

            // 更新序号
            viewModel._fileIndex.postValue(index + 1)
            // A file without a path is reported and skipped.
            val path = mediaFile.uri.path
            // The path value is not used after this check.
            if (path == null) {
                liveDataScope.emit(Resource.error("Cannot open file"))
                continue
            }

            try {
                // 获取Token
                val pepperWorkStsToken = viewModel.workApi.getPepperWorkStsTokenByAccountId(
                    token,
                    accountId,
                    mediaFile.size.toLong(),
                    "mp3",
                    mediaFile.name,
                    "png"
                )

                // 准备上传
                val endpoint = pepperWorkStsToken.endPoint
                // A new OssManager is built for each file from that file's token and endpoint.
                val oss = OssManager(context, endpoint, pepperWorkStsToken)

                // 若存在封面则上传
                var coverKey = ""
                // When coverUri is null or equals this one fixed URI, no cover is uploaded and an
                // empty coverKey is passed to uploadAudio; a null coverKey on the token also
                // becomes empty.
                if (mediaFile.coverUri != null && mediaFile.coverUri.toString() != "content://media/external/audio/albumart/1") {
                    coverKey = pepperWorkStsToken.coverKey ?: ""
                    oss.uploadCover(mediaFile, coverKey)
                }

                // 回访，进度条更新
                val uploadProgressCallback =
                    UploadProgressCallback(this, liveDataScope, token, accountId, mediaFile, accountName, index)

                // 上传音频，并拿到服务器回访结果
                val uploadAudio = oss.uploadAudio(
                    mediaFile,
                    accountId,
                    accountName,
                    coverKey,
                    uploadProgressCallback
                )
                // A null result adds nothing to the upload list, but the success message below is
                // still emitted.
                if (uploadAudio != null) {
                    //Upload success
                    val callbackBody = uploadAudio.serverCallbackReturnBody
                    LogUtils.d(callbackBody)
                    // Works are appended in upload order; a body that fails to parse throws and is
                    // reported by the generic catch as "Network Error".
                    val pepperWork = Gson().fromJson<PepperWorkRes>(
                        uploadAudio.serverCallbackReturnBody,
                        PepperWorkRes::class.java
                    ).pepperWork
                    viewModel.uploadWorkList.add(pepperWork.toPepperWork())
                }
                liveDataScope.emit(Resource(Status.LOADING, null, "${mediaFile.name} upload success"))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // This catch sits before the Exception catch so that a missing file is reported as
                // "Cannot open file" rather than as a network error.
                liveDataScope.emit(Resource.error("Cannot open file", null))
                CrashReport.postCatchedException(Throwable("Cannot open file: UploadMediaFile[$mediaFile]"))
            } catch (e: Exception) {
                e.printStackTrace()
                CrashReport.postCatchedException(Throwable( "上传失败：${e.message} \n UploadMediaFile: [$mediaFile]"))
                // Every other exception reaches the caller as "Network Error"; its real message
                // goes only to the crash report.
                liveDataScope.emit(Resource.error("Network Error", null))
            }
        }
        //所有文件传输完毕，返回成功
        liveDataScope.emit(Resource.success(null))
    }

}
