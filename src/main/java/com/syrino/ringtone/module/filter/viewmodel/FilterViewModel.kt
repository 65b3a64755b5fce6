/*
 * Provides the filter screen's network work as LiveData streams: each public fetch method runs in
 * a `liveData(Dispatchers.IO)` block that emits a loading `Resource` first, then one success or
 * error `Resource`. `downloadFilter` and `downloadVocal` link calls together: they look up or
 * upload first, reuse a file already in the given cache directory when present, and otherwise
 * download into it. `downloadVocal` also converts the downloaded mp3 to wav and records the
 * outcome in `vocalResult`, `vocalPath` and `vocalDownloaded` for observers.
 */
package com.syrino.ringtone.module.filter.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.FilterApi
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.model.filter.VocalResult
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FilterViewModel : ViewModel() {
    /**
     * Created once per ViewModel instance, and every request method below goes through this one
     * service.
     */
    internal val filterApi = ApiClient.createService(FilterApi::class.java)

    val pcmData = MutableLiveData<PcmEntity>()
    val filterList = MutableLiveData<List<MYFilter>>()

    val vocalPath = MutableLiveData<String>()
    /**
     * Only `downloadVocal` assigns this, with the upload response, before it checks the status, so
     * it holds even failed responses.
     */
    var vocalResult: VocalResult? = null
        private set
    /**
     * Starts false and is exposed only through `checkAudioEncoded`.
     */
    private val audioEncoded = MutableLiveData<Boolean>(false)
    fun checkAudioEncoded() = audioEncoded
    /**
     * Set to true by `downloadVocal` each time a wav path is posted to `vocalPath`, whether it
     * came from the cache or a fresh conversion.
     */
    internal val vocalDownloaded = MutableLiveData<Boolean>(false)
    fun checkVocalDownloaded() = vocalDownloaded
    fun checkVocalPath() = vocalPath
    /**
     * Uploads the file as form field "wav" and emits the response as success only when its status
     * is exactly "ok". Otherwise it emits the server's errmsg, or the exception message prefixed
     * with "Network Error".
     */
    fun getVocalAudio(
        file: File
    ) =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            try {

                val requestFile = file.asRequestBody("multipart/form-data;charset=utf-8".toMediaType())
                val body = MultipartBody.Part.createFormData("wav", file.name, requestFile)
                val response = filterApi.getVocalAudio(
                    body
                )
                if (response.status == "ok") {
                    emit(Resource.success(data = response))
                } else {
                    emit(Resource.error(msg = response.errmsg))
                }
            } catch (exception: Exception) {
                emit(Resource.error(msg = "Network Error ${exception.message}"))
            }
        }

    /**
     * Same loading, then status "ok" check, as `getVocalAudio`; any thrown exception becomes a
     * bare "Network Error" with no detail.
     */
    fun getFilterByName(
        style: String,
        name: String
    ) =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            try {
                val response = filterApi.getFilterByName(
                    style, name
                )
                if (response.status == "ok") {
                    emit(Resource.success(data = response))
                } else {
                    emit(Resource.error(msg = response.errmsg))
                }

            } catch (exception: Exception) {
                emit(Resource.error(msg = "Network Error"))
            }
        }

    /**
     * No status check here: any response that does not throw is success, and the observer receives
     * the response body's open byte stream to read.
     */
    fun download(
        type: String,
        filePath: String
    ) =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            try {
                val response = filterApi.download(type, filePath)
                emit(Resource.success(data = response.byteStream()))
            } catch (exception: Exception) {
                emit(
                    Resource.error(
                        msg = "Network Error ${exception.toString()}"
                    )
                )
            }

        }

    /**
     * Emits the list as returned, with no status field to check; failures all map to the same
     * generic message.
     */
    fun getAllFilters() = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        try {
            val list = filterApi.getAllFilters()
            emit(Resource.success(data = list))
        } catch (exception: Exception) {
            emit(
                Resource.error(
                    msg = "Network Error"
                )
            )
        }
    }

    /**
     * Looks up the filter, then returns a local file path for it, downloading only when no file of
     * the derived name exists in `filterCacheDirectory`.
     */
    fun downloadFilter(
        context: Context,
        filterStyle: String,
        filterName: String,
        filterCacheDirectory: String
    ) =
        liveData<Resource<String>>(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            try {
                val resp = filterApi.getFilterByName(filterStyle, filterName)
                // 下载Filter
                if (resp.status == "ok") {
                    val filterPath =
                        if (resp.minorPath == "None") resp.majorPath else resp.minorPath
                    // Flattens the server path into one file name in the cache directory
                    // ("loops/a.wav" becomes "loops_a.wav"), so distinct server paths map to
                    // distinct cache files; this shadows the `filterName` parameter.
                    val filterName = filterPath.replace("/", "_")
                    val filterFile = File(filterCacheDirectory, filterName)
                    if (filterFile.exists()) {
                        // 文件存在 不再下载
                        emit(Resource.success(data = filterFile.canonicalPath))
                        return@liveData
                    }
                    // Filters are always fetched with download type "loop", whatever the style.
                    val body = filterApi.download("loop", filterPath)
                    val filterInputStream = body.byteStream()
                    filterFile.createNewFile()
                    var filterFos: FileOutputStream? = null
                    try {
                        filterFos = FileOutputStream(filterFile)
                        filterInputStream.copyTo(filterFos)
                        emit(Resource.success(data = filterFile.canonicalPath))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Removes the partly written file so a later call does not find it and
                        // report it as a cached hit.
                        filterFile.delete()
                        emit(Resource.error(msg = e.message.toString()))
                    } finally {
                        filterInputStream.close()
                        filterFos?.close()
                    }
                } else {
                    emit(Resource.error(msg = resp.errmsg))
                    return@liveData
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emit(
                    Resource.error(
                        msg = context.getString(R.string.error_network_error)
                    )
                )
            }
        }

    /**
     * Uploads the wav at `filePath` for vocal extraction, then provides a wav of the returned
     * vocal track in `vocalCacheDirectory`, from cache or by downloading the mp3 and converting
     * it.
     */
    fun downloadVocal(context: Context, filePath: String?, vocalCacheDirectory: String) =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            if (filePath == null) {
                emit(Resource.error(msg = "文件不存在"))
                return@liveData
            }
            try {
                val wavFile = File(filePath)
                val requestFile = wavFile.asRequestBody("multipart/form-data;charset=utf-8".toMediaType())
                val body = MultipartBody.Part.createFormData("wav", wavFile.name, requestFile)
                vocalResult = filterApi.getVocalAudio(body)
                // `vocalResult` was assigned on the line before, so the `!!` reads the response
                // just returned.
                if (vocalResult!!.status != "ok") {
                    emit(Resource.error(msg = vocalResult!!.errmsg))
                    return@liveData
                }
                // Example: vocalPath "out/x/song.mp3" gives "song.mp3" and then "song.wav";
                // `replace` changes every "mp3" in the name, not only the extension.
                val vocalFileName = vocalResult!!.vocalPath.substringAfterLast("/")
                val vocalFileNameWav = vocalFileName.replace("mp3", "wav")
                val vocalWavFile = File(vocalCacheDirectory, vocalFileNameWav)
                if (vocalWavFile.exists()) {
                    // 文件存在 不再下载
                    vocalPath.postValue(vocalWavFile.canonicalPath)
                    vocalDownloaded.postValue(true)
                    emit(Resource.success(data = vocalWavFile.canonicalPath))
                    return@liveData
                }
                val song = vocalResult!!.vocalPath
                val response = filterApi.download("song", song)
                val vocalInputStream = response.byteStream()
                val vocalFile = File(vocalCacheDirectory, vocalFileName)
                // Any earlier mp3 of this name is deleted, so the download writes to a fresh file.
                if (vocalFile.exists()) {
                    vocalFile.delete()
                }
                vocalFile.createNewFile()
                var vocalFos: FileOutputStream? = null
                try {
                    vocalFos = FileOutputStream(vocalFile)
                    vocalInputStream.copyTo(vocalFos)
                    val result = FFmpegUtils.covertMP3ToWav(
                        vocalFile.canonicalPath,
                        vocalWavFile.canonicalPath
                    )
                    // A non-zero converter result is treated as failure, and in that case neither
                    // `vocalPath` nor `vocalDownloaded` is updated.
                    if (result != 0) {
                        emit(Resource.error(msg = "转换错误"))
                    } else {
                        LogUtils.d("Convert Success")
                        vocalPath.postValue(vocalWavFile.canonicalPath)
                        vocalDownloaded.postValue(true)
                        emit(Resource.success(data = vocalWavFile.canonicalPath))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    emit(Resource.error(msg = e.message.toString()))
                } finally {
                    // Runs on success, conversion failure and IOException alike, closing the
                    // network stream and the output file.
                    vocalInputStream.close()
                    vocalFos?.close()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                emit(
                    Resource.error(
                        msg = context.getString(R.string.error_network_error)
                    )
                )
            }
        }
}
