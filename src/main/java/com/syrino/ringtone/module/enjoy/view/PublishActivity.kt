/*
 * Lets the user review a batch of picked audio files, one ViewPager2 page each, edit titles, tags
 * and covers, crop files, and upload them all. Page edits arrive through onItemEditListener, which
 * records currentPosition. A crop decodes the waveform off the main thread and opens CropFragment.
 * The result returns through publishViewModel.cropResult, replaces audioList at currentPosition
 * and is recorded as a temporary file. Publishing checks tags, titles and names, refreshes
 * durations, uploads, and logs each uploaded work id. It then clears the temporary crop files
 * before opening MainActivity, and leaving by back clears them first too.
 */
package com.syrino.ringtone.module.enjoy.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.module.discovery.viewmodel.DiscoveryViewModel
import com.syrino.ringtone.module.enjoy.adapter.EditType
import com.syrino.ringtone.module.enjoy.adapter.PublishAdapter
import com.syrino.ringtone.module.enjoy.viewmodel.PublishViewModel
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.upload.decode.NewWaveUtil
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.module.upload.decode.SoundFile
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.module.upload.viewmodel.UploadViewModel
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.Event
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PictureUtils
import com.syrino.ringtone.utils.ToastUtils
import com.syrino.ringtone.widget.GradientConstraint
import com.yalantis.ucrop.model.AspectRatio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PUBLISH_AUDIO = 1
private const val PUBLISH_VIDEO = 2
private const val PUBLISH_TYPE = "publish_type"
private const val EXTRA_UPLOAD_MEDIA_FILES = "extra_upload_media_files"

private const val REQUEST_GALLERY_CHOOSE = 2
private const val REQUEST_IMAGE_CAPTURE = 1

class PublishActivity : AppCompatActivity() {
    /**
     * The publish type from the intent, defaulting to 1. It is only passed on to the adapter.
     */
    private var type = 1
    private lateinit var audioList: ArrayList<UploadMediaFile>
    private val uploadViewModel by viewModels<UploadViewModel>()
    private val discoveryViewModel by lazy {
        ViewModelProvider(this).get(DiscoveryViewModel::class.java)
    }
    private val pickFileViewModel by viewModels<PickFileViewModel>()
    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModelWithUpdateInterval(this, 1L)
    }
    private val publishViewModel by viewModels<PublishViewModel>()
    /**
     * Created with this activity at construction. It dispatches the camera, gallery and uCrop
     * requests for covers and processes their results.
     */
    private val pictureUtils = PictureUtils(this)
    /**
     * The page whose cover is being changed. It is set before the source dialog opens and read
     * when the cropped image comes back.
     */
    private var coverPosition = -1
    /**
     * The page of the latest edit, or -1 when none. Crop results are written to audioList at this
     * index.
     */
    private var currentPosition = -1
    private lateinit var adapter: PublishAdapter
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        findViewById<GradientConstraint>(R.id.mainPublishBackground).setMainGradientColor(
            ContextCompat.getColor(this, R.color.colorDefaultPublishBackground)
        )
        type = intent.getIntExtra(EXTRA_PUBLISH_TYPE, 1)
        audioList = intent.getParcelableArrayListExtra<UploadMediaFile>(EXTRA_UPLOAD_MEDIA_FILES) as ArrayList<UploadMediaFile>
        // One indicator dot per file, in list order, so each dot's index matches its page's index.
        audioList.forEach {
            val imageView = AppCompatImageView(this)
            imageView.setImageResource(R.drawable.ic_indicator_banner_inactive)
            imageView.setPadding(10, 0, 10, 0)
            findViewById<LinearLayout>(R.id.indicatorContainer).addView(imageView)
        }

        adapter = PublishAdapter(audioList, onItemEditListener, type, publishViewModel)
        findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        // Keeps every page attached, so views of pages that are off screen stay alive.
        findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = audioList.size
        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The dot at the selected index turns active, and every other dot turns inactive.
                val child = findViewById<LinearLayout>(R.id.indicatorContainer).getChildAt(position)
                findViewById<LinearLayout>(R.id.indicatorContainer).children.forEach {
                    if (it == child)
                        (it as AppCompatImageView).setImageResource(R.drawable.ic_indicator_banner_active)
                    else
                        (it as AppCompatImageView).setImageResource(R.drawable.ic_indicator_banner_inactive)
                }
            }
        })

        playCtrlViewModel.playItemEvent.observe(this, object : Observer<Event<Boolean>> {
            override fun onChanged(event: Event<Boolean>) {
                val isPlaying = event.peekContent()
                // The adapter gets the play state and the page of the latest edit.
                adapter.setPlaying(isPlaying)
                adapter.setNowPlaying(currentPosition)
            }
        })

        findViewById<AppCompatImageButton>(R.id.backToSelect).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatButton>(R.id.publish).setOnClickListener {
            val medias = adapter.mediaFiles
            // Checks run in order: at least one file, a tag on every file, a non-blank title for
            // each title entry, then the names. The first failure shows a toast and stops the tap.
            if (medias.isEmpty()) {
                ToastUtils.show(this, R.string.upload_no_file_selected)
                return@setOnClickListener
            }

            for (media in medias) {
                if (media.tags.isEmpty()) {
                    ToastUtils.show(
                        this,
                        getString(R.string.upload_set_tag_hint, media.name)
                    )
                    return@setOnClickListener
                }
            }

            val uploadList = arrayListOf<UploadMediaFile>()

            val title = publishViewModel.titleList.value
            // Writes each title onto the file at the same index. A blank title stops the loop, but
            // files before it have already been renamed.
            title?.indices?.forEach {
                if (title[it].isEmpty() or title[it].isBlank()) {
                    ToastUtils.show(this, R.string.upload_set_name_hint)
                    return@setOnClickListener
                }
                medias[it].name = title[it]
                uploadList.add(medias[it])
            }
            uploadList.toList().forEach { LogUtils.d("FILE NAME: ${it.name}") }

            // checkInvalidDuration walks adapter.mediaFiles, the same source as medias, so the
            // list to upload carries the titles written above.
            val list = checkInvalidDuration()

            // checkInvalidName returns true only when no name contains $, %, & or a dot. Otherwise
            // it shows its own toast and nothing is uploaded.
            if (checkInvalidName()) {
                val dialogView =
                    layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)

                val text = dialogView.findViewById<TextView>(R.id.dialogHintTextView)
                text.text = resources.getString(R.string.publish_dialog_uploading)

                val waitDialog = MaterialAlertDialogBuilder(this)
                    .setView(dialogView)
                    .show()
                waitDialog.setCanceledOnTouchOutside(false)
                uploadViewModel.uploadFiles(this, list).observe(this, Observer {
                    when (it.status) {
                        Status.LOADING -> {
                            waitDialog.show()
                            // A LOADING update that carries a message shows it and closes the wait
                            // dialog. One without a message keeps the dialog showing.
                            it.msg?.let { msg ->
                                ToastUtils.show(this, msg)
                                waitDialog.dismiss()
                            }
                        }
                        Status.SUCCESS -> {
                            // Sends one UPLOAD log per uploaded work id. Their results are
                            // observed but not acted on.
                            uploadViewModel.uploadWorkList.forEach { workId ->
                                BackendLogUtils.log(
                                    this,
                                    Action.UPLOAD,
                                    Channel.UNKNOWN,
                                    workId
                                )
                                    .observe(this) { backendLogState ->
                                        when (backendLogState.status) {
                                            Status.SUCCESS -> {
                                            }
                                            Status.ERROR -> {
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                            }
                            ToastUtils.show(this, R.string.upload_success)
                            val indicator = dialogView.findViewById<TextView>(R.id.dialogHintTextView)
                            indicator.text = "清除缓存中..."
                            /** 清除临时裁剪文件 */
                            publishViewModel.clearTempCropFiles(this)
                                .observe(this, object : Observer<Resource<Boolean?>> {
                                    override fun onChanged(value: Resource<Boolean?>) {
                                        // The next screen opens only once cleanup ends. Both
                                        // success and error finish this activity and open
                                        // MainActivity through newClearStackIntent.
                                        when (value.status) {
                                            Status.LOADING -> {
                                            }
                                            Status.SUCCESS -> {
                                                waitDialog.dismiss()
                                                finish()
                                                startActivity(
                                                    MainActivity.newClearStackIntent(
                                                        this@PublishActivity,
                                                        true
                                                    )
                                                )
                                            }
                                            Status.ERROR -> {
                                                Toast.makeText(
                                                    this@PublishActivity,
                                                    "缓存清理失败",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                waitDialog.dismiss()
                                                finish()
                                                startActivity(
                                                    MainActivity.newClearStackIntent(
                                                        this@PublishActivity,
                                                        true
                                                    )
                                                )
                                            }
                                        }
                                    }

                                })
                        }
                        Status.ERROR -> {
                            ToastUtils.show(this, it.msg)
                            // On failure, the wait dialog closes and the user stays on this screen
                            // to try again.
                            waitDialog.dismiss()
                        }
                    }
                })
            }
        }

        discoveryViewModel.getStyle(this).observe(this, Observer { resource ->
            when (resource.status) {
                Status.LOADING -> {

                }
                Status.ERROR -> {}
                Status.SUCCESS -> {
                    resource.data?.let {
                        if (it.isNotEmpty()) {
                            // Loops over the original list and removes the style whose enName is
                            // "new" from a copy, so the loop itself is not disturbed.
                            val tags = it.toMutableList()
                            it.forEach { tag ->
                                if (tag.enName == "new") {
                                    tags.remove(tag)
                                }
                            }
                            // An empty or failed result leaves the adapter's styles as they were.
                            // The same holds for sub-tags below.
                            adapter.updateStyles(tags)
                        }
                    }
                }
            }
        })
        discoveryViewModel.getSubTags(this).observe(this, Observer { resource ->
            when (resource.status) {
                Status.LOADING -> {

                }
                Status.ERROR -> {}
                Status.SUCCESS -> {
                    resource.data?.let {
                        if (it.isNotEmpty()) {
                            adapter.updateSubTags(it)
                        }
                    }
                }
            }
        })

        publishViewModel.cropResult.observe(this, Observer { result ->
            result?.let {
                // The crop replaces the file at currentPosition. Its uri is recorded so that
                // clearTempCropFiles can remove it later.
                updateUploadMediaFile(it)
                publishViewModel.addTempCropFile(it.uri)
            }
        })

        // Cover cropping allows a free aspect ratio with a circular dim layer. Aspect option 0 is
        // replaced by a 1:1 ratio labelled with the restore string.
        val options = pictureUtils.getuCropOptions().apply {
            this.setFreeStyleCropEnabled(true)
            this.setCircleDimmedLayer(true)
            val restoreRatio = AspectRatio(
                getString(R.string.profile_avatar_crop_restore), 1f, 1f
            )
            setAspectRatioOptions(0, restoreRatio)
        }
        pictureUtils.setuCropOptions(options)

        dialog = AlertDialog.Builder(this)
            .setItems(R.array.profile_scale_source, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, index: Int) {
                    // Item 0 opens the camera. Item 1 opens the gallery once READ_EXTERNAL_STORAGE
                    // is granted; if it is refused, a toast explains why.
                    when (index) {
                        0 -> {
                            pictureUtils.dispatchCameraIntent()
                        }
                        1 -> {
                            PermissionX.init(this@PublishActivity)
                                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                                .request { allGranted, _, _ ->
                                    if (allGranted) {
                                        openGallery()
                                    } else {
                                        ToastUtils.show(
                                            this@PublishActivity,
                                            R.string.read_ext_permission_rational_download
                                        )
                                    }
                                }
                        }
                    }
                }
            })
            .create()
    }

    /**
     * Returns true when every name is free of $, %, & and dots. The first bad name shows a toast
     * and returns false.
     */
    private fun checkInvalidName(): Boolean {
        for (mediaFile in adapter.mediaFiles) {
            if (mediaFile.name.contains("$") ||
                mediaFile.name.contains("%") ||
                mediaFile.name.contains("&") ||
                mediaFile.name.contains(".")
            ) {
                Toast.makeText(
                    this@PublishActivity,
                    "上传歌曲名字不能包含$%&.等特殊字符",
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
        }
        return true
    }

    /**
     * Each file's duration is set to 0, then to the value MediaMetadataRetriever reports if it is
     * nonzero. Every file is returned, so the upload list has one entry per adapter file with a
     * fresh duration or 0.
     */
    private fun checkInvalidDuration(): List<UploadMediaFile> {
        val mediaFileList = arrayListOf<UploadMediaFile>()
        for (mediaFile in adapter.mediaFiles) {
            mediaFile.duration = 0
            when (val realDuration = getMediaDuration(mediaFile.uri)) {
                0 -> {
                    mediaFileList.add(mediaFile)
                    continue
                }
                mediaFile.duration -> {
                    mediaFileList.add(mediaFile)
                    continue
                }
                else -> {
                    mediaFile.duration = realDuration
                    mediaFileList.add(mediaFile)
                }
            }
        }
        return mediaFileList
    }

    /**
     * Returns the duration metadata as an Int, or 0 when the key is missing. The retriever is
     * released in finally even when setDataSource throws, and such an exception passes to the
     * caller.
     */
    private fun getMediaDuration(uri: Uri): Int {
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(this, uri)
            val duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            duration?.let {
                return duration.toInt()
            }
            return 0
        } finally {
            metaRetriever.release()
        }
    }

    /**
     * The single entry point for page edits. currentPosition is set first, so later crop results
     * and play state refer to this page.
     */
    private val onItemEditListener = fun(position: Int, data: List<String>, type: EditType) {
        currentPosition = position
        when (type) {
            EditType.TITLE -> adapter.updateTitleAt(position, data[0])
            EditType.TAG -> adapter.updateTagsAt(position, data)
            EditType.DELETE -> {
                playCtrlViewModel.stop()
                // Deleting the last remaining file clears the temporary crops and closes the
                // screen once cleanup is no longer loading.
                if (audioList.size == 1) {
                    publishViewModel.clearTempCropFiles(this)
                        .observe(this, Observer { result ->
                            if (result.status != Status.LOADING) finish()
                        })
                    return
                }
                // Before removal, the background takes the cover colour stored for the deleted
                // file's uri, if there is one.
                adapter.coverColors[adapter.mediaFiles[position].uri]?.let {
                    findViewById<GradientConstraint>(R.id.mainPublishBackground).setMainGradientColor(it) }
                // The adapter, audioList and indicator are all trimmed at the same index, so they
                // stay aligned.
                adapter.deleteItem(position)
                audioList.removeAt(position)
                currentPosition = -1
                findViewById<LinearLayout>(R.id.indicatorContainer).getChildAt(position)
                findViewById<LinearLayout>(R.id.indicatorContainer).removeViewAt(position)
            }
            EditType.CROP -> {
                playCtrlViewModel.stop()
                currentPosition = position
                // Reads audioList, which already holds any earlier crop result at this index.
                val audioFile = audioList[position]
                cropAudio(position, audioFile)
            }
            EditType.PLAY_PAUSE -> {
                val media = adapter.mediaFiles[position]
                // Each tap calls playUri with this page's file, and the adapter marks the page as
                // now playing.
                playCtrlViewModel.playUri(media.uri)
                adapter.setNowPlaying(position)
            }
            EditType.COVER -> {
                coverPosition = position
                dialog.show()
            }
        }
    }

    private fun cropAudio(position: Int, uploadMediaFile: UploadMediaFile) {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)

        val text = dialogView.findViewById<TextView>(R.id.dialogHintTextView)
        // Computes a rough wait for the dialog, treating duration as milliseconds, as
        // MediaMetadataRetriever reports it. Anything under 60 s shows 1. A duration of 185000
        // gives 185 s, then 185 / 60 = 3, times 3 = 9.
        var decodingTime = uploadMediaFile.duration / 1000
        decodingTime = if (decodingTime < 60) {
            1
        } else {
            decodingTime / 60 * 3
        }
        text.text = resources.getString(R.string.decoding_time, decodingTime)

        builder.setView(dialogView)

        // Resolved on the main thread from the MediaStore DATA column. It can be null.
        val filePath = getRealPathFromURI(uploadMediaFile.uri)

        val dialog = builder.show()
        dialog.setCancelable(false)
        // Decoding and waveform computation run on the IO dispatcher; the dialogs on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val soundFile =
                SoundFile.create(
                    filePath,
                    null
                )
            val newWaveUtil = NewWaveUtil()
            val doubles = newWaveUtil.computeDoublesForAllZoomLevels(soundFile)
            withContext(Dispatchers.Main) {
                dialog.dismiss()
            }
            // whenStarted suspends until the activity is at least STARTED before showing the
            // sheet. audioList is read only at that point.
            whenStarted {
                CropFragment
                    .newInstance(
                        audioList[position],
                        PcmEntity(uploadMediaFile.name, doubles.toList())
                    )
                    .show(supportFragmentManager, "")
            }
        }
    }

    /**
     * Replaces the file at currentPosition and passes the whole list back to the adapter. The crop
     * edit must have set currentPosition first.
     */
    private fun updateUploadMediaFile(uploadMediaFile: UploadMediaFile) {
        audioList[currentPosition] = uploadMediaFile
        adapter.refreshData(audioList)
    }

    override fun onBackPressed() {
        // Only playback whose metadata marks it as a preview is stopped on the way out.
        val isPreviewingPlay =
            playCtrlViewModel.nowPlayingMetadata.value?.title.equals("Previewing") &&
                    playCtrlViewModel.nowPlayingMetadata.value?.subtitle.equals("preview content")
        if (isPreviewingPlay) {
            playCtrlViewModel.stop()
        }
        // The real back action waits for cleanup. Success and error both go back, while loading
        // does nothing.
        publishViewModel.clearTempCropFiles(this)
            .observe(this, object : Observer<Resource<Boolean?>> {
                override fun onChanged(value: Resource<Boolean?>) {
                    when (value.status) {
                        Status.LOADING -> {

                        }
                        Status.SUCCESS -> {
                            super@PublishActivity.onBackPressed()
                        }
                        Status.ERROR -> {
                            super@PublishActivity.onBackPressed()
                        }
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Queries the DATA column for the uri. A null cursor or any exception gives null, and the
     * cursor is closed in finally.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(contentUri, proj, null, null, null)
            if (cursor == null) return null
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    internal fun openGallery() {
        pictureUtils.dispatchGalleryIntent()
    }

    /**
     * Sets the cropped image as the cover of the page at coverPosition. A null uri changes
     * nothing.
     */
    private val onCoverCropped = object : PictureUtils.OnPictureProcessed {
        override fun onProcessed(imageUri: Uri?) {
            imageUri?.let { adapter.updateCover(coverPosition, it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so cancelled or failed requests are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request code 1 is handled as the camera result. The image at
                // pictureUtils.getCameraData() goes to uCrop, only when the returned intent is null.
                1 -> {
                    if (data == null) {
                        val cameraResult = pictureUtils.getCameraData()
                        LogUtils.d("返回Uri: $cameraResult")
                        pictureUtils.processResult(requestCode, resultCode, data, onCoverCropped)
                    }
                }
                // Request code 2 is handled as the gallery result, which carries the picked image
                // uri in the intent data; it goes to uCrop too.
                2 -> {
                    val imgUri = data?.data
                    if (imgUri != null) {
                        LogUtils.d("返回Uri: $imgUri")
                        pictureUtils.processResult(requestCode, resultCode, data, onCoverCropped)
                    }
                }
                // Request code 4 is uCrop's result: the cropped image becomes the cover.
                4 -> pictureUtils.processResult(requestCode, resultCode, data, onCoverCropped)
            }
        }
    }

    companion object {
        private const val EXTRA_PUBLISH_TYPE = "publish_type"
        private const val EXTRA_UPLOAD_MEDIA_FILES = "extra_upload_media_files"

        private fun newIntent(context: Context) = Intent(context, PublishActivity::class.java)

        /**
         * Builds the intent with the files and the type, under the same keys onCreate reads.
         */
        fun newIntent(
            context: Context,
            mediaFiles: ArrayList<UploadMediaFile>,
            type: Int
        ): Intent {
            return newIntent(context).apply {
                putParcelableArrayListExtra(EXTRA_UPLOAD_MEDIA_FILES, mediaFiles)
                putExtra(EXTRA_PUBLISH_TYPE, type)
            }
        }
    }
}
