/*
 * Builds the lists a user picks upload files from: device audio, album covers for that audio,
 * device video, one audio item's metadata, and extracted audio stored in the app database. Each
 * loader returns a liveData builder that runs on Dispatchers.IO and emits a loading Resource
 * first, then success or error. getAudioFiles and getAudioAlbums run the same query with the same
 * order and the same filters, so entry i of one matches entry i of the other while the media store
 * is unchanged between the two calls. The checked count, the selected PickFileType and the checked
 * items are shared selection state, and updateCheckCount replaces them together.
 */
package com.syrino.ringtone.module.upload.viewmodel

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.utils.LogUtils
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers

class PickFileViewModel : ViewModel() {
    /**
     * Columns read by getAudioFiles; every column looked up with getColumnIndexOrThrow on that
     * cursor must appear here, or the lookup throws IllegalArgumentException.
     */
    private val audioProjection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DISPLAY_NAME, // 文件名
        MediaStore.Audio.Media.ARTIST,       // 艺术家
        MediaStore.Audio.Media.DURATION,     // 音频时长
        MediaStore.Audio.Media.ALBUM,        // 专辑名
        MediaStore.Audio.Media.ALBUM_ID,     // 专辑ID
        MediaStore.Audio.Media.SIZE,         // 文件大小
        MediaStore.Audio.Media.ARTIST_ID,    // 艺术家ID
        MediaStore.Audio.Media.DATA          // 文件路径，在 Android Q（API 29）及以上版本中不建议使用此属性
    )

    /**
     * Columns read by getAudioAlbums; ALBUM_ID must stay listed because the cover URI for each row
     * is built from it.
     */
    private val albumProjection = arrayOf(
        MediaStore.Audio.Media._ID,           // 主键
        MediaStore.Audio.Media.DISPLAY_NAME,  // 文件名
        MediaStore.Audio.Media.ALBUM,         // 专辑名称
        MediaStore.Audio.Media.ALBUM_ID,      // 专辑ID
        MediaStore.Audio.Media.DURATION,      // 时长
        MediaStore.Audio.Media.DATA,          // 文件路径
    )

    private val videoProjection = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.ARTIST,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.SIZE
    )

    /**
     * Sorts rows by display name ascending, so lists appear in file-name order; getVideoFiles also
     * sorts its video query with this audio order.
     */
    private val audioOrder = "${MediaStore.Audio.Media.DISPLAY_NAME} ASC"
    private val videoOrder = "${MediaStore.Video.Media.DISPLAY_NAME} ASC"

    /**
     * First is the number of checked items and second the tab type; posted with postValue so it
     * can be set from any thread.
     */
    private val _checkState = MutableLiveData<Pair<Int, PickFileType>>()
    val checkState: LiveData<Pair<Int, PickFileType>> get() = _checkState
    /**
     * Replaced as a whole by updateCheckCount, so it refers to the caller's list object rather
     * than holding its own copy.
     */
    var checkedFiles: ArrayList<UploadMediaFile> = arrayListOf()

    /**
     * Seeds the state so the first value observers get is zero checked items on the audio tab.
     */
    init {
        // 默认显示音频
        _checkState.postValue(Pair(0, PickFileType.AUDIO))
    }

    /**
     * Reads one audio item's metadata: the result carries the artist and duration, while the name
     * is fixed to "Unknown" and the fourth positional argument to 0.
     */
    fun getAudioFile(uri: Uri, applicationContext: Context): LiveData<Resource<UploadMediaFile>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        var fileRes: UploadMediaFile? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(applicationContext, uri)
            val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            // Duration comes back as a millisecond string; missing metadata makes the !! throw,
            // and a non-numeric value makes toInt throw, so both cases end in the error branch.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
            fileRes = UploadMediaFile(uri = uri, name = "Unknown", artist ?: "Unknown", (duration.toInt()), 0, coverUri = null)
        } catch (e: Exception) {
            // An error ends the result; success comes only with a file.
            emit(Resource.error(e.message ?: e.toString()))
            // Handle any metadata retrieval errors
        } finally {
            // Runs on both paths, so the retriever is released even when setDataSource or
            // extraction throws.
            retriever.release()
        }
        fileRes?.let { emit(Resource.success(it)) }
    }

    /**
     * 获取手机上的所有音频文件
     */
    fun getAudioFiles(applicationContext: Context, keyword: String? = null): LiveData<Resource<List<UploadMediaFile>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            val audioFiles = mutableListOf<UploadMediaFile>()

            // 查询音频文件
            val cursor = applicationContext.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioProjection,
                null,
                null,
                audioOrder
            )

            // A null cursor skips the whole block, so the result is success with an empty list.
            cursor?.use {
                // 创建各列索引
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val displayColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val artistColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val durationColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val artistId = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)
                val pathColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

                while (it.moveToNext()) {
                    // 获取当前行数据
                    val id = it.getLong(idColumn)
                    // Builds the item's content URI from its row id, for example id 42 gives the
                    // external audio URI with /42 appended.
                    val contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    val filePath = cursor.getString(pathColumn)
                    // Rows whose path no longer exists on disk are dropped, since the media store
                    // can still list deleted files.
                    if (!File(filePath).exists()) continue
                    val name = cursor.getString(displayColumn) ?: "Unknown"
                    // The filter is a case-insensitive substring match: keyword "Bell" keeps
                    // "jingle_bells.mp3"; a null keyword keeps every row, and an empty one also
                    // matches every name.
                    if (keyword != null) {
                        if (!name.lowercase().contains(keyword.lowercase())) continue
                    }
                    val artist = cursor.getString(artistColumn) ?: "Unknown Artist"
                    val duration = cursor.getInt(durationColumn)
                    // Zero-length entries are dropped; getAudioAlbums applies the same check so
                    // the two lists stay aligned.
                    if (duration == 0) continue
                    val size = cursor.getInt(sizeColumn)
                    val albumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                    val albumArtUri = Uri.parse("content://media/external/audio/albumart")

                    // 封装成 UploadMediaFile 对象
                    val audioFile = UploadMediaFile(
                        uri = contentUri,
                        name = name,
                        author = artist,
                        duration = duration,
                        size = size,
                        coverUri = null
                    )

                    // 添加到结果列表
                    audioFiles.add(audioFile)
                    LogUtils.d("音频列表：" + audioFiles)
                }
                it.close()
            }
            // Emitted whether or not the cursor was null, so callers always get a success after
            // loading.
            emit(Resource.success(audioFiles))
        }

    /**
     * 获取手机上的所有音频文件封面
     */
    fun getAudioAlbums(applicationContext: Context, keyword: String? = null): LiveData<Resource<List<Uri?>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            val albums = mutableListOf<Uri?>()

            // 查询音频文件
            val cursor = applicationContext.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                albumProjection,
                null,
                null,
                audioOrder
            )

            cursor?.use {
                // 创建各列索引
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val displayColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

                while (cursor.moveToNext()) {
                    val filePath = cursor.getString(pathColumn)
                    val file = File(filePath)
                    if (!file.exists()) continue
                    val name = cursor.getString(displayColumn) ?: "Unknown"
                    if (keyword != null) {
                        if (!name.lowercase().contains(keyword.lowercase())) continue
                    }
                    val duration = cursor.getInt(durationColumn)
                    if (duration == 0) continue
                    val albumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                    var coverUri: Uri? = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getLong(albumId))
                    if (coverUri != null) {
                        try {
                            // Opening and at once closing a read descriptor probes whether the art
                            // exists without reading it.
                            applicationContext.contentResolver.openFileDescriptor(coverUri, "r")?.close()
                        } catch (e: FileNotFoundException) {
                            // No art for this album: null is still added below so the list keeps
                            // one entry per kept row.
                            coverUri = null
                        } catch (e: SecurityException) {
                            // A permission failure is reported to Bugly, but the URI is kept in
                            // the list.
                            CrashReport.postCatchedException(Throwable("Exception: $e \n File: $file \n CoverUri: $coverUri"))
                        }
                    }
                    albums.add(coverUri)
                    LogUtils.d("封面列表：" + albums)
                }
                cursor.close()
            }
            emit(Resource.success(albums))
        }

    // 根据艺术家ID查找专辑封面
    private fun getAlbumByArtistId(context: Context, artistId: Long): Uri? {
        val projection = arrayOf(
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST_ID,
            MediaStore.Audio.Albums.ALBUM_ID
        )

        var coverUri: Uri? = null

        val cursor = context.contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        cursor?.use {
            while (it.moveToNext()) {
                // The index is looked up on every row; the value is the same each time.
                val artistIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST_ID)
                val id = it.getLong(artistIndex)
                if (artistId != id) continue
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)
                val albumId = it.getLong(idIndex)
                // Uses the album row's _ID, not ALBUM_ID, as the id appended to the album-art URI.
                coverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                LogUtils.d("Album URI: $coverUri")
                if (coverUri != null) {
                    try {
                        // The !! is needed because coverUri is a local var changed inside the use
                        // lambda, which blocks a smart cast to non-null.
                        context.contentResolver.openFileDescriptor(coverUri!!, "r")?.close()
                    } catch (e: FileNotFoundException) {
                        coverUri = null
                    }
                }
                break
            }
            it.close()
        }

        return coverUri
    }

    // 根据艺术家ID查找专辑封面
    private fun getVideoAlbumByArtistId(context: Context, artistId: Long): Uri? {
        val projection = arrayOf(
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST_ID,
        )
        var coverUri: Uri? = null

        val cursor = context.contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        cursor?.use {
            while (it.moveToNext()) {
                val artistIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST_ID)
                val id = it.getLong(artistIndex)
                if (artistId == id) {
                    val idIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)
                    val albumId = it.getLong(idIndex)
                    coverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                    break
                }
            }
            it.close()
        }

        return coverUri
    }

    /**
     * 获取手机上的所有视频文件
     */
    fun getVideoFiles(applicationContext: Context): LiveData<Resource<List<UploadMediaFile>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            val videoFiles = mutableListOf<UploadMediaFile>()

            // 查询视频文件
            val cursor = applicationContext.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                null,
                null,
                audioOrder
            )

            cursor?.use {
                // Video rows get no path, keyword or duration filter: every row the query returns
                // is added.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val displayColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(displayColumn) ?: "Unknown"
                    val artist = cursor.getString(artistColumn) ?: "Unknown Artist"
                    val duration = cursor.getInt(durationColumn)
                    val size = cursor.getInt(sizeColumn)
                    val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                    LogUtils.d("($contentUri, $name, $artist, $duration, $size)")
                    val videoFile = UploadMediaFile(
                        uri = contentUri,
                        name = name,
                        author = artist,
                        duration = duration,
                        size = size,
                        type = PickFileType.VIDEO,
                        coverUri = null
                    )
                    videoFiles.add(videoFile)
                }
                // The emit sits inside use, so a null cursor leaves observers with only the
                // loading state.
                emit(Resource.success(videoFiles))
            }
        }

    /**
     * 获取其他app提取出来的音频
     */
    fun getExtractedFiles(applicationContext: Context): LiveData<Resource<List<UploadMediaFile>>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                // A null database or DAO ends the builder after the loading emit, with no success
                // or error following it.
                val database = AppDatabase.getInstance(applicationContext) ?: return@liveData
                val dao = database.extractedAudioDao() ?: return@liveData
                val files = dao.getAllExtractedFiles()
                emit(Resource.success(files))
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception from the DAO call becomes an error Resource carrying its message,
                // or its string form when the message is null.
                emit(Resource.error(e.message ?: e.toString()))
            }
        }

    /**
     * Sets the checked count and tab type, and takes the caller's list as the checked items.
     */
    fun updateCheckCount(count: Int, type: PickFileType, items: ArrayList<UploadMediaFile>) {
        // postValue delivers later on the main thread, so checkedFiles is already replaced when
        // observers of checkState run.
        _checkState.postValue(Pair(count, type))
        checkedFiles = items
    }
}
