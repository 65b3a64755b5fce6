/*
 * Runs a flow that takes a picture and then crops it. It starts the camera or the gallery from an
 * Activity or a Fragment, then passes the image to a UCrop screen and reports the cropped URI
 * through OnPictureProcessed. ContextComponent hides which host is used, so each launch and its
 * result go through that host. The host must forward its activity results to processResult, which
 * moves to the next step by request code. uriToProcess is shared state: it first holds the
 * camera's output target and is then replaced by the crop destination.
 */
package com.syrino.ringtone.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.yalantis.ucrop.UCrop
import java.io.File

class PictureUtils {
    interface OnPictureProcessed {
        fun onProcessed(imageUri: Uri?)
    }

    private val component: ContextComponent

    /**
     * Built lazily by getuCropOptions; setting it to null makes the next call rebuild the
     * defaults.
     */
    private var cropOptions: UCrop.Options? = null

    fun getuCropOptions(): UCrop.Options {
        if (cropOptions == null) {
            val options = UCrop.Options()
            options.setHideBottomControls(true)
            cropOptions = options
        }
        return cropOptions!!
    }

    fun setuCropOptions(options: UCrop.Options?) {
        cropOptions = options
    }

    /**
     * Lets the same launch code run from either host, so results come back to whichever one
     * started the request.
     */
    private interface ContextComponent {
        fun startActivity(intent: Intent)
        fun startActivityForResult(
            intent: Intent,
            requestCode: Int
        )

        val activity: Activity
    }

    private inner class ActivityComponent(private val mActivity: Activity) : ContextComponent {
        override fun startActivity(intent: Intent) {
            mActivity.startActivity(intent)
        }
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            mActivity.startActivityForResult(intent, requestCode)
        }

        override val activity: Activity
            get() = mActivity
    }

    private inner class FragmentComponent(private var mFragment: Fragment) : ContextComponent {
        override fun startActivity(intent: Intent) {
            mFragment.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            mFragment.startActivityForResult(intent, requestCode)
        }

        /**
         * requireActivity throws if the fragment is not attached when a launch happens.
         */
        override val activity: Activity
            get() = mFragment.requireActivity()
    }

    constructor(activity: Activity) {
        component = ActivityComponent(activity)
    }

    constructor(fragment: Fragment) {
        component = FragmentComponent(fragment)
    }

    fun dispatchCameraIntent() {
        val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (captureImageIntent.resolveActivity(component.activity.packageManager) != null) {

            // Saved so processResult can crop the photo after the camera writes to it.
            uriToProcess = getDocumentUri(createImageFile(component.activity), component.activity)

            captureImageIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                uriToProcess
            )
            LogUtils.d("Capture: start capture")
            component.startActivityForResult(captureImageIntent, REQUEST_IMAGE_CAPTURE)
        }
        else {
            // Throws when no camera app can handle the intent, so callers must catch it.
            throw NullPointerException("Can not resolve the Package Manager!")
        }
    }

    private lateinit var uriToProcess: Uri

    /**
     * Returns null until a camera launch or a crop has set uriToProcess.
     */
    fun getCameraData(): Uri? {
        return if (::uriToProcess.isInitialized) uriToProcess else null
    }

    fun dispatchGalleryIntent() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, null)

        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

        // processResult reads the picked image from data.data, not from this file.
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile(component.activity)))

        component.startActivityForResult(photoPickerIntent, REQUEST_GALLERY_CHOOSE)
    }
    /**
     * Overwrites uriToProcess with a new cache file as the crop destination. A null source
     * launches nothing, but the value is still replaced.
     */
    private  fun cropImage(uri: Uri?) {

        uriToProcess =Uri.fromFile(createImageFile(component.activity))

        if (uri != null) {
            val intent = UCrop.of(uri, uriToProcess)
                .withOptions(getuCropOptions())
                .getIntent(component.activity)
            component.startActivityForResult(intent, REQUEST_CROP_RESULT)
        }
    }

    /**
     * Returns true for this flow's request codes, even when a step was cancelled or returned no
     * data, and false for any other code so the caller can handle it.
     */
    fun processResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        onPictureProcessed : OnPictureProcessed
    ): Boolean {
        LogUtils.d("Capture: on capture result")
        var processed = true
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                LogUtils.d("Capture: on capture result " + resultCode)
                // A cancelled capture, or one on an instance that never launched the camera, ends
                // the flow without a callback.
                if (resultCode != Activity.RESULT_OK || !::uriToProcess.isInitialized) {
                    return true
                }
                cropImage(uriToProcess)

            }
            REQUEST_GALLERY_CHOOSE -> {
                if (data == null) {
                    return true
                }
                if (resultCode != Activity.RESULT_OK || data.data == null) {
                    return true
                }
                LogUtils.d("before Crop")
                cropImage(data.data)
            }
            REQUEST_CROP_RESULT -> {
                LogUtils.d("Cropped")

                if(data==null){
                    return true
                }
                // A non-OK crop result is consumed without calling onProcessed.
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri  = UCrop.getOutput(data)

                    onPictureProcessed.onProcessed(resultUri)
                }
            }
            else -> {
                processed = false
            }
        }
        return processed
    }

    companion object {
        /**
         * These distinct codes let processResult tell the three steps apart, so the host must not
         * reuse them for its own requests.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_GALLERY_CHOOSE = 2
        private const val REQUEST_CROP_RESULT = 4
        fun createImageFile(context: Context): File {
            // The name comes from the current epoch second, so two calls in the same second share
            // a file name.
            val now = TimeUtils.getNowEpochSecond().toString()
            return IoUtils.getCacheFile("$now.jpg", context)
        }

        fun getDocumentUri(file: File?,context: Context): Uri {
            val photoURI: Uri
            // From API 24, a file URI cannot be passed to another app, so a FileProvider content
            // URI is used instead. Its authority must match a provider declared for this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".selfupdate.fileprovider",
                    file!!
                )
            } else {
                photoURI = Uri.fromFile(file)
            }
            return photoURI
        }
    }
}
