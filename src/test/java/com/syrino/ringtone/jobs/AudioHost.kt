package com.syrino.ringtone.jobs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import com.arthenica.mobileffmpeg.FFprobe
import com.syrino.ringtone.database.entities.UploadMediaFile
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.media.MediaFormat
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The host's media: the phone's media store of audio files, and a retriever that reads real files. */
object AudioHost {
    private val files = ArrayList<File>()

    fun durationMs(path: String): Int? =
        FFprobe.getMediaInformation(path)?.mediaProperties?.optString("duration")?.toDoubleOrNull()?.let { (it * 1000).toInt() }

    /** Puts the bytes on the phone as an audio file in the media store; returns it as the picker gives it. */
    fun addAudio(name: String, bytes: ByteArray): UploadMediaFile {
        val dir = File(android.os.Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        val file = File(dir, name).apply { writeBytes(bytes) }
        if (files.isEmpty()) Robolectric.buildContentProvider(MediaProvider::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        files += file
        decodable(file.path)
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, files.size.toLong())
        return UploadMediaFile(uri = uri, name = name, author = "me", duration = durationMs(file.path)!!, size = bytes.size, coverUri = null)
    }

    fun clear() = files.clear()

    /** The phone's codec for the file: its PCM, decoded by ffmpeg, passed through a raw decoder. */
    private fun decodable(path: String) {
        val pcm = File.createTempFile("pcm", ".raw")
        com.arthenica.mobileffmpeg.FFmpeg.execute(arrayOf("-i", path, "-f", "s16le", "-ac", "1", "-ar", "22050", pcm.path))
        val format = MediaFormat.createAudioFormat("audio/raw", 22050, 1).apply { setLong(MediaFormat.KEY_DURATION, durationMs(path)!! * 1000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.readBytes())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    }

    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA)
            val id = if (uri.pathSegments.size > 3) ContentUris.parseId(uri) else null
            return MatrixCursor(columns).apply {
                files.forEachIndexed { i, f ->
                    if (id == null || id == i + 1L) addRow(columns.map { c ->
                        when (c) {
                            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID -> i + 1L
                            MediaStore.Audio.Media.DATA -> f.path
                            MediaStore.Audio.Media.DURATION -> durationMs(f.path)
                            MediaStore.Audio.Media.SIZE -> f.length()
                            else -> f.name
                        }
                    })
                }
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

/** MediaMetadataRetriever as a codec would answer it: the duration of the real file, read by ffprobe. */
@Implements(MediaMetadataRetriever::class)
class ShadowProbingRetriever {
    private var path: String? = null

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) {
        path = if (uri.scheme == "content") context.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } else uri.path
    }

    @Implementation
    protected fun setDataSource(path: String) {
        this.path = path
    }

    @Implementation
    protected fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) path?.let { AudioHost.durationMs(it) }?.toString() else null

    @Implementation
    protected fun release() {}
}
