/*
 * Asks the Android media scanner to index files and reports the outcome to coroutine callers. Each
 * method runs on the IO dispatcher and starts a scan whose answer arrives later through a
 * callback. The single-file methods turn that callback into a CompletableDeferred and suspend on
 * it, while the multi-file method waits a fixed time instead. An exception while starting the scan
 * gives false or null.
 */
package com.syrino.ringtone.media

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object MediaUtils {
    /**
     * Returns true only if the scanner reports a non-null uri for the file.
     */
    suspend fun scanFile(context: Context, filePath: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Completed once, either by the scanner callback or by the catch branch, so the await
            // below still returns when scanFile throws.
            val result = CompletableDeferred<Boolean>()
            try {
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(filePath),
                    null,
                    { path, uri ->
                        LogUtils.println("更新媒体库：$path $uri")
                        result.complete(path != null && uri != null)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.println("程序出错")
                result.complete(false)
            }
            // Wait for the scanner to report back before returning
            result.await()
        }
    }

    /**
     * Works like scanFile, but hands back the uri the scanner reported so callers can use the
     * newly indexed file.
     */
    suspend fun scanFileUri(context: Context, filePath: String): Uri? {
        return withContext(Dispatchers.IO) {
            val uri = CompletableDeferred<Uri?>()
            try {
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(filePath),
                    null,
                    { path, uriFile ->
                        LogUtils.println("更新媒体库：$path $uriFile")
                        uri.complete(uriFile)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.println("程序出错")
                uri.complete(null)
            }
            // Wait for the scanner to report; a null uri means the file was not added.
            uri.await()
        }
    }

    suspend fun scanFiles(context: Context, paths: Array<String>): Boolean {
        return withContext(Dispatchers.IO) {
            // Written from the scanner callback, and each reported path overwrites it, so with
            // several paths the last callback to arrive decides the value.
            var result = false
            try {
                MediaScannerConnection.scanFile(
                    context,
                    paths,
                    null,
                    { path, uri ->
                        LogUtils.println("更新媒体库：$path $uri")
                        result = path != null && uri != null
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
            // Instead of awaiting, pauses 500 ms and returns whatever the callbacks have set by
            // then, or false if none has reported yet.
            delay(500)
            result
        }
    }
}
