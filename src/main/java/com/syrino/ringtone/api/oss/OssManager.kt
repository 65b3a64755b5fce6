/*
 * Uploads avatars, home backgrounds, audio works and cover images to Alibaba OSS with a temporary
 * STS credential given at construction. Each upload first checks the token's expiry and builds a
 * PutObjectRequest from bytes or a file path. Most uploads then attach a callback map that has OSS
 * post the listed fields to an app endpoint. The upload then suspends in asyncPutObject until the
 * SDK reports success or failure. Bucket and object keys come from the token, and the latest SDK
 * task is kept in a shared field so cancel can stop it.
 */
package com.syrino.ringtone.api.oss

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.model.auth.StsToken
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.TimeUtils
import java.io.InputStream
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.use

class OssManager(context: Context, endPoint: String, private val token: StsToken) {

    /**
     * Callback shape for callers; no method of OssManager calls it.
     */
    interface OssCallback {
        fun onSuccess(result: Any)
        fun onFailure(clientException: ClientException, serviceException: ServiceException)
        fun onProgress(currentSize: Long, totalSize: Long)
    }

    /**
     * Set by asyncPutObject to the most recent upload's task; cancel acts on this one only, so
     * starting a second upload replaces the handle of the first.
     */
    private var task: OSSAsyncTask<PutObjectResult>? = null
    private lateinit var oss: OSSClient
    private lateinit var mContext: Context

    /**
     * Token expiry in epoch seconds; -1 only until init replaces it, and checkStsToken compares
     * against it.
     */
    private var expirationEpochSecond = -1L

    /**
     * Guards cancel; set true when an upload starts or succeeds and false when the SDK reports
     * failure.
     */
    private var isRunning = false

    init {
        //UTC 时间转为时间戳
        expirationEpochSecond = TimeUtils.getEpochSecondFromUTC(token.expirationUTC)

        mContext = context
        val provider = OSSStsTokenCredentialProvider(
            token.accessKeyId,
            token.accessKeySecret,
            token.securityToken
        )
        // The provider pairs the session token with the key pair, so requests are signed with the
        // temporary credentials.
        oss = OSSClient(context, endPoint, provider)
    }

    /**
     * 下载文件
     */
    fun download() {
    }

    suspend fun updateAvatar(
        uri: Uri,
        accountId: Long,
        progressCallback: OSSProgressCallback<PutObjectRequest>?) {
        // Fails before reading the image if the token has lapsed, so no bytes are loaded for a
        // request that cannot be signed.
        checkStsToken()

        var inputStream: InputStream? = null
        // The whole image is loaded into memory; the stream is closed in finally even when reading
        // throws, and a null stream from getInputStream ends in a NullPointerException.
        val bytes =
            try {
                inputStream = IoUtils.getInputStream(mContext, uri)
                IoUtils.getBytes(inputStream!!)
            } finally {
                IoUtils.close(inputStream)
            }

        val put = PutObjectRequest(token.bucketName, token.key, bytes)

        // The dollar placeholders are escaped so Kotlin leaves them literal; OSS fills in the
        // stored object's name, size, bucket, etag, image format and MIME type before posting this
        // body to callbackUrl.
        val callbackBody =
            "accountId=$accountId&object=\${object}&size=\${size}&bucket=\${bucket}&etag=\${etag}&imageFormat=\${imageInfo.format}&mimeType=\${mimeType}"
        val callback: HashMap<String, String> = HashMap()
        callback["callbackUrl"] =
            ApiClient.API_ENDPOINT + "account/saveAvatarByAccountId"
        callback["callbackHost"] = "203.0.113.1"
        callback["callbackBody"] = callbackBody
        put.callbackParam = callback
        put.progressCallback = progressCallback

        // asyncPutObject yields null on client or service failure, which is turned here into an
        // exception for the caller.
        asyncPutObject(put, oss) ?: throw IllegalStateException("Avatar upload failed")

        LogUtils.d("OSS callbackBody: $callbackBody")

        isRunning = true
    }

    suspend fun updateHomeBackground(
        uri: Uri,
        userId: Long,
        progressCallback: OSSProgressCallback<PutObjectRequest>?) {
        checkStsToken()

        var inputStream: InputStream? = null
        val bytes =
            try {
                inputStream = IoUtils.getInputStream(mContext, uri)
                IoUtils.getBytes(inputStream!!)
            } finally {
                IoUtils.close(inputStream)
            }

        // Same flow as updateAvatar; only the callback endpoint and the first field (userId, with
        // the object name sent as key) differ.
        val put = PutObjectRequest(token.bucketName, token.key, bytes)

        val callbackBody =
            "userId=$userId&" +
                    "key=\${object}&" +
                    "size=\${size}&" +
                    "bucket=\${bucket}&" +
                    "etag=\${etag}&" +
                    "imageFormat=\${imageInfo.format}&" +
                    "mimeType=\${mimeType}"
        val callback: HashMap<String, String> = HashMap()
        callback["callbackUrl"] =
            ApiClient.API_ENDPOINT + "app/user/bg.update"
        callback["callbackHost"] = "203.0.113.1"
        callback["callbackBody"] = callbackBody
        put.callbackParam = callback
        put.progressCallback = progressCallback

        asyncPutObject(put, oss) ?: throw IllegalStateException("Background upload failed")
        LogUtils.d("OSS callbackBody: $callbackBody")

        isRunning = true
    }

    suspend fun uploadAudio(
        mediaFile: UploadMediaFile,
        accountId: Long,
        accountName: String,
        coverKey: String,
        progressCallback: OSSProgressCallback<PutObjectRequest>?
    ) : PutObjectResult? {
        checkStsToken()

        // style goes into the tags field, while the tag list is joined with commas into subTags,
        // e.g. ["pop","rock"] becomes "pop,rock" and an empty list gives "".
        val style = mediaFile.style
        var subStyle = ""
        for (index in mediaFile.tags.indices) {
            subStyle += if (index == 0) {
                mediaFile.tags[index]
            } else {
                "," + mediaFile.tags[index]
            }
        }

        LogUtils.d("mediaFile uri: ${mediaFile.uri}")

        val put: PutObjectRequest = when {
            mediaFile.uri.toString().contains("file://") -> {
                // An unreadable stream uploads an empty body
                var bytes = ByteArray(0)
                mContext.applicationContext.contentResolver.openInputStream(mediaFile.uri).use { inputStream ->
                    inputStream?.let {
                        bytes = IoUtils.getBytes(it)
                    }
                }
                PutObjectRequest(token.bucketName, token.key, bytes)
            }
            mediaFile.uri.toString().startsWith("/") -> {
                PutObjectRequest(token.bucketName, token.key, mediaFile.uri.toString())
            }
            else -> {
                val uri = getRealPathFromURI(mContext, mediaFile.uri)
                PutObjectRequest(token.bucketName, token.key, uri)
            }
        }

        LogUtils.d("OSS: ${mediaFile.name}")

        // The name, tags and account name are URL encoded, so '&' or '=' in them cannot split
        // fields.
        val callbackBody =
            "accountId=" + accountId + "&" +
                    "object=\${object}&" +
                    "size=\${size}&" +
                    "bucket=\${bucket}&" +
                    "etag=\${etag}&" +
                    "imageFormat=\${imageInfo.format}&" +
                    "mimeType=\${mimeType}&" +
                    "name=" + URLEncoder.encode(mediaFile.name, "UTF-8") + "&" +
                    "duration=" + mediaFile.duration / 1000 + "&" +
                    "key=" + token.key + "&" +
                    "tags=" + URLEncoder.encode("$style", "UTF-8") + "&" +
                    "accountName=" + URLEncoder.encode(accountName, "UTF-8") + "&" +
                    "coverKey=" + (if (mediaFile.coverUri == null) "" else coverKey) + "&" +
                    "subTags=" + URLEncoder.encode(subStyle, "UTF-8")
        // coverKey is sent empty when the file has no cover URI; key repeats token.key, the object
        // name the audio is stored under.
        LogUtils.d("CALLBACK: $callbackBody")
        val callback: HashMap<String, String> = HashMap()
        callback["callbackUrl"] =
            ApiClient.API_ENDPOINT + "pepperWork/uploadPepperWorkByAccountId"
        callback["callbackHost"] = "203.0.113.1"
        callback["callbackBody"] = callbackBody
        put.callbackParam = callback
        put.progressCallback = progressCallback

        // Unlike the avatar and background uploads, a failure is returned as null rather than
        // thrown.
        val result = asyncPutObject(put, oss)

        isRunning = true

        return result
    }

    suspend fun uploadCover(mediaFile: UploadMediaFile, coverKey: String) : PutObjectResult? {
        checkStsToken()

        var inputStream: InputStream? = null
        val bytes =
            try {
                // coverUri must be non-null here; a file without a cover throws
                // NullPointerException before any upload starts.
                val coverUri = mediaFile.coverUri!!
                inputStream = IoUtils.getInputStream(mContext, coverUri)
                IoUtils.getBytes(inputStream!!)
            }finally {
                IoUtils.close(inputStream)
            }

        // Stored under token.coverKey, a separate object from the audio's token.key.
        val put = PutObjectRequest(token.bucketName, token.coverKey, bytes)

        val callbackBody =
            "coverKey=" + if (mediaFile.coverUri == null) "" else coverKey
        LogUtils.d("BODY: $callbackBody")

        val result = asyncPutObject(put, oss)

        isRunning = true

        return result
    }

    /**
     * Reads the MediaStore DATA column of the first row as a filesystem path; the cursor is closed
     * in finally whether or not the lookup throws.
     */
    fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(columnIndex)
        } finally {
            cursor?.close()
        }
    }

    // Resumes with null when the upload fails
    private suspend fun asyncPutObject(put: PutObjectRequest, oss: OSSClient) = suspendCoroutine<PutObjectResult?> { cont ->
        isRunning = true
        // suspendCoroutine resumes once from whichever SDK callback fires, so the caller stays
        // suspended until the upload finishes; the exceptions passed to onFailure are dropped.
        task = oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                isRunning = true
                cont.resume(result)
            }

            override fun onFailure(
                request: PutObjectRequest,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                isRunning = false
                cont.resume(null)
            }
        })
    }

    /**
     * Only acts while isRunning; any exception from cancelling is printed and swallowed, so
     * callers need not handle it.
     */
    fun cancel() {
        if (isRunning) {
            try {
                task?.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun checkStsToken() {
        val nowEpochSecond = TimeUtils.getNowEpochSecond()
        // Expiry is inclusive: with expiration 1000 and now 1000 the upload is refused with
        // IllegalStateException.
        if (nowEpochSecond >= expirationEpochSecond) {
            throw IllegalStateException("Sts Token Expired")
        }
    }
}
