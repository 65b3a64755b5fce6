/*
 * Moves bytes between streams, files, Base64 text and app storage, and starts downloads of a URL
 * into an app-specific external directory. The stream helpers read everything into memory or copy
 * it to a file, and leave closing the input to the caller. httpUrlDownload hands the job to the
 * system DownloadManager and waits for its completion broadcast, while download runs the same job
 * through OkDownload with a listener. Both strip '#', '$', CR, LF and whitespace from the file
 * name, and both report through an onCompletion callback with a URI and a local path. Neither one
 * calls onCompletion when the external files directory is null.
 */
package com.syrino.ringtone.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast
import android.os.Environment
import android.util.Base64
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.kotlin.listener.createListener
import com.syrino.ringtone.R
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object IoUtils {

    /**
     * Decodes the whole stream as UTF-8 text; the stream is read to its end but not closed.
     */
    @Throws(IOException::class)
    fun getString(inputStream: InputStream): String {
        return getOutputStream(inputStream).toString("UTF-8")
    }

    /**
     * Returns every remaining byte of the stream as one array; the caller still owns and closes
     * the stream.
     */
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream): ByteArray {
        return getOutputStream(inputStream).toByteArray()
    }

    /**
     * Buffers the entire stream in memory, so a large input can raise the declared
     * OutOfMemoryError.
     */
    @Throws(IOException::class, OutOfMemoryError::class)
    fun getOutputStream(
        inputStream: InputStream
    ): ByteArrayOutputStream {
        val outputStream = ByteArrayOutputStream()
        var len: Int
        val buffer = ByteArray(1024)
        // read returns the count it actually filled, which may be under 1024, so only that many
        // bytes are written; -1 marks the end of the stream.
        len = inputStream.read(buffer)
        while (len != -1) {
            outputStream.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }
        return outputStream
    }

    /**
     * A null name fails at the !! with NullPointerException before the asset manager is asked.
     */
    @Throws(IOException::class)
    fun getInputStream(context: Context, assetsName: String?): InputStream {
        return context.assets.open(assetsName!!)
    }

    /**
     * The nullable result from the content resolver is passed through unchanged.
     */
    @Throws(IOException::class)
    fun getInputStream(context: Context, uri: Uri): InputStream? {
        return context.contentResolver.openInputStream(uri)
    }

    /**
     * Truncates and overwrites the target file, copying in 2048-byte chunks; only the output
     * stream is closed here, and it is closed even when a read or write throws.
     */
    @Throws(IOException::class)
    fun saveToFile(inputStream: InputStream, file: File?) {
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            var len: Int
            val bytes = ByteArray(2048)
            len = inputStream.read(bytes)
            while (len != -1) {
                outputStream.write(bytes, 0, len)
                len = inputStream.read(bytes)
            }
            outputStream.flush()
        } finally {
            close(outputStream)
        }
    }

    /**
     * A null argument is ignored, and an IOException from close is printed rather than thrown.
     */
    fun close(inputStream: Closeable?) {
        if (inputStream != null)
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
    }

    /**
     * NO_WRAP produces one line with no line breaks, e.g. the bytes 1, 2, 3 encode to "AQID".
     */
    fun byteArrayToBase64(byteArray: ByteArray?): String {
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * DEFAULT decoding accepts line breaks in the input; malformed Base64 makes the platform
     * decoder throw IllegalArgumentException.
     */
    fun base64ToByteArray(base64: String?): ByteArray {
        return Base64.decode(base64, Base64.DEFAULT)
    }

    /**
     * Only builds a path under the app cache directory; nothing is created on disk.
     */
    fun getCacheFile(filename: String, context: Context): File {
        return File(context.cacheDir, filename)
    }

    /**
     * hasToast gates only the success toast, while the start and failure toasts always show.
     * onCompletion runs later, from the broadcast receiver registered on the given context, not
     * before this method returns.
     */
    fun httpUrlDownload(
        context: Context,
        url: String,
        dirType: String,
        nameWithExt: String,
        hasToast: Boolean = true,
        onCompletion: (uri: Uri?, filePath: String?) -> Unit
    ) {
        val dir = context.getExternalFilesDir(dirType)
        // A null directory ends the call silently, with no download, no toast and no callback.
        val dirPath = dir?.canonicalPath ?: return
        // setDestinationInExternalPublicDir takes a path relative to the external storage root, so
        // that prefix is cut off, e.g. "/storage/emulated/0/Android/data/app/files/Music" becomes
        // "/Android/data/app/files/Music".
        val path = if (dirPath.contains(Environment.getExternalStorageDirectory().canonicalPath)) {
            dirPath.replace(Environment.getExternalStorageDirectory().canonicalPath, "")
        } else {
            dirPath
        }
        // Inside the character class '$' is literal, so "my song#1.mp3" becomes "mysong1.mp3".
        val file = "[#$\r\n\\s]".toRegex().replace(nameWithExt, "")

        LogUtils.d("DOWNLOAD: $path")
        LogUtils.d("DOWNLOAD: ${File(path, file).path}")

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        //设置请求头
        request.addRequestHeader(
            "User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36"
        )
        //下载过程和下载完成后通知栏有通知消息。
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        //设置保存路径，目录不可用时改存到下载目录
        try {
            request.setDestinationInExternalPublicDir(path, file)
        } catch (e: IllegalStateException) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
        }

        // The receiver below captures this id to pick out its own completion broadcast.
        val downloadId = downloadManager.enqueue(request)

        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val toast: String? = context.getString(R.string.download_begin)
        ToastUtils.show(context, toast)

        // The system sends this broadcast for every finished download, so the id check below
        // filters it. The receiver unregisters itself once the download succeeds or fails.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The extra defaults to -1 when the broadcast does not carry it.
                val downloadIdReceive = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1
                )
                if (downloadIdReceive == downloadId) {
                    val bundle = intent.extras
                    val query = DownloadManager.Query().setFilterById(
                        bundle!!.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)
                    )
                    // use closes the cursor on every path out of the block, including the early
                    // return in the success branch.
                    downloadManager.query(query).use { c ->
                    if (c.moveToFirst()) {
                        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        LogUtils.d("DownloadManagerDownload: <- end, $status")
                        when (status) {
                            DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING -> {
                            }
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                LogUtils.d("DownloadManagerDownload: <- end = COMPLETE")
                                // The content URI comes from DownloadManager, while the path
                                // passed alongside it comes from the cursor's local URI column.
                                val filePathUri = downloadManager.getUriForDownloadedFile(downloadId)

                                // A null local URI unregisters and returns before onCompletion and
                                // the toast.
                                val localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: return context.unregisterReceiver(this)
                                // The local URI string is parsed and only its path part is kept
                                // for the callback and the toast.
                                val localPath = File(Uri.parse(localUri).path).absolutePath

                                onCompletion(filePathUri, localPath)
                                if (hasToast) {
                                    ToastUtils.show(
                                        context,
                                        context.getString(R.string.download_success, localPath),
                                        time = Toast.LENGTH_SHORT
                                    )
                                }
                                context.unregisterReceiver(this)
                            }
                            DownloadManager.STATUS_FAILED -> {
                                ToastUtils.show(context, context.getString(R.string.download_error))
                                context.unregisterReceiver(this)
                            }
                        }
                    }
                    }
                }
            }
        }, intentFilter)
    }

    /**
     * Keeps the same callback contract as httpUrlDownload, but writes straight to the absolute
     * app-specific path, shows no success toast, and gets its result from OkDownload's listener
     * instead of a broadcast.
     */
    fun download(
        context: Context,
        url: String,
        dirType: String,
        nameWithExt: String,
        onCompletion: (uri: Uri?, filePath: String?) -> Unit
    ) {
        val dir = context.getExternalFilesDir(dirType)
        val dirPath = dir?.canonicalPath ?: return
        LogUtils.d("DOWNLOAD: $dirPath")
        val file = "[#$\r\n\\s]".toRegex().replace(nameWithExt, "")
        LogUtils.d("DOWNLOAD: ${File(dirPath, file).path}")
        // Uses one connection and a 40 ms buffer sync interval; setPassIfAlreadyCompleted(false)
        // makes an already finished file download again instead of being reported complete at
        // once.
        val task = DownloadTask
            .Builder(
                url,
                File(
                    dirPath, file
                )
            )
            .setSyncBufferIntervalMillis(40)
            .setPassIfAlreadyCompleted(false)
            .setConnectionCount(1)
            .build()
        LogUtils.d("连接数量：${task.connectionCount}")
        // The first lambda runs when the task starts and shows the start toast; the trailing
        // lambda runs with the end cause and the underlying exception, if any.
        task.enqueue(createListener(
            {
                val toast: String? = context.getString(R.string.download_begin)
                ToastUtils.show(context, toast)
            }) { task, cause, realCause ->
                realCause?.printStackTrace()
                LogUtils.d("OKDownload: <- end, $cause")
                when (cause) {
                    EndCause.COMPLETED -> {
                        LogUtils.d("OKDownload: <- end = COMPLETE")
                        val filePathUri = task.uri
                        val localPath = task.file?.path
                        onCompletion(filePathUri, localPath)
                    }
                    // Another identical task is already running, so this one shows the error toast
                    // and is cancelled.
                    EndCause.SAME_TASK_BUSY -> {
                        ToastUtils.show(context, context.getString(R.string.download_error))
                        task.cancel()
                    }
                    // ERROR only shows a toast; other causes, such as CANCELED, fall through to
                    // the empty branch, and onCompletion is not called.
                    EndCause.ERROR -> {
                        ToastUtils.show(context, context.getString(R.string.download_error))
                    }
                    else -> {
                    }
                }
            }
        )
    }
}
