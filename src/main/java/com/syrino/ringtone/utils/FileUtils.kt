/*
 * File helpers for private app storage, the cache directory and the shared music folder. Cache
 * cleanup matches names by the part before the last dot, through getFileNamePrefix, so
 * clearCacheMedias removes every derived cache file for each listed name.
 * copyPrivateToMusicForDownload runs on the IO dispatcher. On Android 10 and later it creates a
 * MediaStore audio entry, and otherwise writes a plain file under external storage. It then copies
 * the source across and deletes the source once the copy loop finishes.
 */
package com.syrino.ringtone.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.tencent.bugly.crashreport.CrashReport

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileUtils {
  const val DEFAULT_EXTERNAL_PATH = "Music/丸音"
  const val DEFAULT_EXTERNAL_CACHE_PATH = "$DEFAULT_EXTERNAL_PATH/cache"

  const val RECORDINGS_DIR = "recordings"
  const val TRANSCODE_BUFFER_DIR = "transcodeBuffer"
  const val RECORDING_FILE_PREFIX = "rec_"
  /**
   * The file is only named here, not created. Its name is the prefix plus
   * StringUtils.getTimeStamp(), so two calls that get the same stamp return the same path;
   * context.getDir creates the directory when it is missing.
   */
  fun getPrivateFile(context: Context, dir: String, prefix: String): File =
      File(context.getDir(dir, Context.MODE_PRIVATE),
          "$prefix${StringUtils.getTimeStamp()}")

  fun getCacheFile(context: Context, fileName: String) =
      File(context.cacheDir.also { LogUtils.d("CacheDir: $it") }, fileName)

  /**
   * Reads the DATA column from the first row of the query. It returns null when the query yields
   * no cursor, and an exception is printed and also gives null; finally closes the cursor on every
   * path.
   */
  fun getRealPathFromURI(uri: Uri, context: Context): String? {
    var cursor: Cursor? = null
    try {
      val proj = arrayOf(MediaStore.Images.Media.DATA)
      cursor = context.contentResolver.query(uri, proj, null, null, null)
      val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) ?: return null
      cursor.moveToFirst()
      return cursor.getString(column_index)
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      cursor?.close()
    }
    return null
  }

  /**
   * Example: "/a/song.mp3" becomes "/a/song_syrino.mp3". The path must contain a "." or
   * substring throws.
   */
  fun getPathWithTag(context: Context, originPath: String): String {
    val dot = originPath.lastIndexOf("/")
    val index = originPath.lastIndexOf(".")
    val originSuffix = originPath.substring(index, originPath.lastIndex + 1)
    val originPrefix = originPath.substring(dot + 1, index)
    val originName = originPath.substring(dot + 1, originPath.lastIndex + 1)
    return originPath.substring(0, index) + "_syrino" + originSuffix
  }

  @Throws(IOException::class)
  fun clearCacheMedias(list: List<String>, context: Context) {
    list.forEach { clearCacheMedia(it, context) }
  }

  /**
   * Deletes every cache entry whose name contains the prefix. For "song.mp3" that includes
   * "song.wav" and "mysong_syrino.aac".
   */
  @Throws(IOException::class)
  fun clearCacheMedia(fileName: String, context: Context) {
    val cacheDir = context.cacheDir
    cacheDir.list()?.forEach { file ->
      if (file.contains(getFileNamePrefix(fileName))) {
        val filePath = cacheDir.canonicalPath + File.separator + file
        File(filePath).delete()
      }
    }
  }

  /**
   * For "a.b.mp3" this gives "a.b". A name without "." makes lastIndexOf return -1, so substring
   * throws.
   */
  fun getFileNamePrefix(fileName: String): String {
    return fileName.substring(0, fileName.lastIndexOf("."))
  }

  /**
   * For "song.mp3" this gives "mp3". With no "." lastIndexOf is -1, so the whole name is returned.
   */
  fun getFileSuffix(fileName: String): String {
    return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.lastIndex + 1)
  }

  /**
   * Returns false both when the path does not exist and when the delete fails.
   */
  fun deleteFile(deletePath: String): Boolean {
    val file = File(deletePath)
    return if (file.exists()) {
      file.delete()
    } else {
      false
    }
  }

  /**
   * Children are deleted depth-first before the directory itself, because File.delete cannot
   * remove a non-empty directory. At the first child that fails it returns false and leaves the
   * rest in place; a null folder gives false.
   */
  fun deleteFolder(folder: File?): Boolean {
    if (folder != null && folder.isDirectory) {
      folder.list()!!.forEach {
        val isSuccess = deleteFolder(File(folder, it))
        if (!isSuccess) return false
      }
      return folder.delete()
    } else if (folder != null) {
      return folder.delete()
    } else {
      return false
    }
  }

  /**
   * Context.deleteFile resolves each name inside the app's private files directory, and its result
   * is ignored.
   */
  fun deleteMultiFiles(paths: List<String>, context: Context) {
    paths.forEach { path -> context.deleteFile(path) }
  }


  suspend fun copyPrivateToMusicForDownload(context: Context, displayName: String, orgFilePath: String): Uri? {
    return withContext(Dispatchers.IO) {
      var fis: InputStream? = null
      var fos: OutputStream? = null
      var uriNew: Uri? = null
      try {
        // The legacy directory is created on every SDK level, and any file already there with the
        // same display name is deleted first.
        val file = File("${Environment.getExternalStorageDirectory().canonicalPath}${File.separator}$DEFAULT_EXTERNAL_PATH")
        if (!file.exists()) {
          file.mkdirs()
        }
        val dest = File(
            "${file.canonicalPath}${File.separator}$displayName")
        if (dest.exists()) {
          dest.delete()
        }
        var targetUri: Uri? = null
        // On Android 10 and later the entry goes into the audio collection with RELATIVE_PATH, so
        // MediaStore places it under the same music folder, and the inserted URI becomes the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val values = ContentValues()
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
          values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
          values.put(MediaStore.MediaColumns.TITLE, displayName)
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, DEFAULT_EXTERNAL_PATH)

          targetUri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
          if (targetUri != null) {
            fos = context.contentResolver.openOutputStream(targetUri)
          }
        }
        // Without a MediaStore entry the file is written directly
        if (targetUri == null) {
          fos = FileOutputStream(dest)
          // This Uri is parsed from the absolute file path, so it has no content scheme.
          targetUri = Uri.parse(dest.canonicalPath)
        }
        uriNew = targetUri
        val srcFile = File(orgFilePath)
        fis = FileInputStream(srcFile)
        // fos is null only when openOutputStream returned null. Then nothing is copied, the source
        // is kept and the inserted URI is still returned.
        if (fos != null) {
          // Copies in 4096-byte chunks until read returns -1, and deletes the source only after
          // the full copy, so this acts as a move.
          val buffer = ByteArray(4096)
          var read: Int = fis.read(buffer)
          while (read != -1) {
            fos.write(buffer, 0, read)
            read = fis.read(buffer)
          }
          if (srcFile.exists()) {
            srcFile.delete()
          }
        }
      } catch (e: IOException) {
        e.printStackTrace()
        CrashReport.postCatchedException(Throwable("文件复制到外部存储失败：Uri: $uriNew"))
        uriNew = null
      } finally {
        try {
          fis?.close()
          fos?.close()
        } catch (e: IOException) {
          e.printStackTrace()
          CrashReport.postCatchedException(Throwable("文件复制到外部存储失败：Uri: $uriNew"))
          uriNew = null
        }
      }
      uriNew
    }
  }

}
