/*
 * Lets the user review a list of media files passed in the launching intent before publishing
 * them: rename them, tag them with categories, preview, delete or crop them. The list lives in
 * audioList and is shown by UploadAdapter, whose row actions arrive through itemEditListener keyed
 * by list position. selectedPosition and editPosition carry that position through playback updates
 * and the crop round trip. Cropping computes waveform levels off the main thread, starts
 * CropActivity for a result, and onActivityResult then either drops the item or swaps in the
 * re-picked file. Publishing observes a status stream from UploadViewModel that drives the
 * progress views, and on success the activity opens the profile or login screen.
 */
package com.syrino.ringtone.module.upload

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.observe
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.login.LoginActivity
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.upload.decode.PcmEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ringtone.app.base.data.media.format.PlaybackDuration
import ringtone.app.base.ui.upload.ItemEditType
import ringtone.app.base.ui.upload.UploadAdapter
import ringtone.app.base.ui.upload.viewmodel.PickupViewModel
import ringtone.app.base.ui.upload.viewmodel.UploadViewModel
import ringtone.app.base.ui.upload.waveform.LevelCalculator
import ringtone.app.base.ui.upload.waveform.SoundFile
import ringtone.app.base.util.CacheFiles
import ringtone.app.base.util.ClickGuard
import ringtone.app.base.util.Event
import ringtone.app.base.util.EventTracker
import ringtone.app.base.util.InjectorUtils
import ringtone.app.base.util.PreferenceUtils
import ringtone.app.base.util.Toaster
import ringtone.app.base.util.TrackEvent
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

class UploadActivity : AppCompatActivity(R.layout.activity_upload) {

    private val uploadViewModel by viewModels<UploadViewModel>()

    /**
     * Built lazily, on first use from onCreate's observers, through InjectorUtils with this
     * activity and 1000L.
     */
    private val mediaController by lazy { InjectorUtils.provideMediaControllerViewModel(this, 1000L) }

    private val cropViewModel by viewModels<PickupViewModel>()

    /**
     * Filled in onCreate from the intent extra, so reading it earlier throws. Its indexes are
     * treated as the adapter's row positions.
     */
    private lateinit var audioList: ArrayList<UploadMediaFile>

    private lateinit var adapter: UploadAdapter

    /**
     * Gates both progress observers so that values are shown only between a LOADING status and the
     * next resetPublishState.
     */
    private var isUploading = false

    /**
     * Row sent to CropActivity, read again in onActivityResult; -1 until a crop starts.
     */
    private var editPosition = -1

    /**
     * Row last touched through itemEditListener; the playback observers use it to pick the row to
     * refresh. It is set back to -1 after a deletion.
     */
    private var selectedPosition = -1

    /**
     * Names of files swapped in after cropping. They are used to recognise an already-cropped item
     * on the next crop and are handed to CacheFiles.clear.
     */
    private val uploadedFileNames = mutableListOf<String>()
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val progressText by lazy { findViewById<TextView>(R.id.progressText) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    private val publish by lazy { findViewById<MaterialButton>(R.id.publish) }
    private val progressGroup by lazy { findViewById<Group>(R.id.progressGroup) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow)

        // Throws if the extra is absent, so the activity is expected to be started with
        // createIntent, which writes this key.
        audioList = intent.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files") as ArrayList<UploadMediaFile>
        val categories = listOf("emotion", "quote", "electro", "cover", "mixset")
        adapter = UploadAdapter(this, audioList, itemEditListener, categories)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Starts with the publish button enabled and the progress group hidden.
        resetPublishState()

        // Moves the play highlight to selectedPosition. If row 2 was playing and the user touched
        // row 4, rows 2 and 4 get a "play" refresh; if both are the same row, only one refresh is
        // sent.
        mediaController.events.observe(this) {
            val isPlaying = it.content
            adapter.isPlaying = isPlaying
            val previousPosition = adapter.playingPosition
            adapter.lastPlayingPosition = previousPosition
            adapter.playingPosition = selectedPosition
            if (previousPosition != selectedPosition) {
                adapter.notifyItemChanged(previousPosition, "play")
            }
            adapter.notifyItemChanged(adapter.playingPosition, "play")
        }
        // Refreshes only the selected row, with the "duration" payload, instead of rebinding the
        // whole list.
        mediaController.duration.observe(this) {
            val position = selectedPosition
            adapter.duration = PlaybackDuration.format(adapter.durationSource, it, false)
            adapter.notifyItemRangeChanged(position, 1, "duration")
        }

        // The total shown is the adapter's current file count, not the size of the original intent
        // list.
        uploadViewModel.progressCount.observe(this) {
            if (isUploading) {
                progressText.text = getString(
                    R.string.tx_amount_files_upload,
                    it,
                    adapter.uploadFiles.size
                )
            }
        }

        uploadViewModel.progressValue.observe(this) {
            if (isUploading) {
                progressBar.progress = it.toInt()
            }
        }

        // Checks run in order: an empty list is rejected first, then each file in turn, and the
        // first failing file stops the click.
        publish.setOnClickListener {
            val uploadFiles: List<UploadMediaFile> = adapter.uploadFiles
            if (uploadFiles.isEmpty()) {
                Toaster.show(this, R.string.tx_nothing_chosen)
                return@setOnClickListener
            }
            uploadFiles.forEach {
                if (it.tags.isEmpty()) {
                    Toaster.showText(this, getString(R.string.tx_format_chosen_none, it.name), 0)
                    return@setOnClickListener
                } else if (it.name.isEmpty() || it.name.trim().isEmpty()) {
                    Toaster.show(this, R.string.tx_invalid_ringtone_name)
                    return@setOnClickListener
                }
            }

            // Each click starts a new observation; LOADING disables the button, so further clicks
            // are blocked while the upload runs.
            uploadViewModel.publish(uploadFiles, this).observe(this) {
                when (it.status) {
                    Status.LOADING -> {
                        Toaster.show(this, R.string.please_wait_uploading_ringtones)
                        if (it.msg != null) Toaster.showText(this, it.msg, 0)
                        isUploading = true // update isUploading value
                        publish.isEnabled = false
                        publish.isClickable = false
                        progressGroup.visibility = View.VISIBLE
                    }
                    Status.SUCCESS -> {
                        publish.isClickable = true
                        finish()
                        CacheFiles.clear(uploadedFileNames, this)
                        if (ClickGuard.isLoggedIn(this)) {
                            // Falls back to -1 when no account id is stored.
                            val accountId: Long =
                                PreferenceUtils.getLong("current_account_id", -1L, this)
                            // Sends one UPLOAD_MUSIC event for each entry in the view model's
                            // pepperWorks.
                            uploadViewModel.pepperWorks.forEach { pepperWork ->
                                EventTracker.getInstance().track(
                                    TrackEvent.UPLOAD_MUSIC,
                                    pepperWork,
                                    javaClass.simpleName
                                )
                            }

                            startActivity(ProfileActivity.createIntent(this, accountId))
                        } else {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                    }
                    Status.ERROR -> {
                        // Re-enables the button and hides progress so the user can retry.
                        resetPublishState()
                        Toaster.showText(this, it.msg, 0)
                    }
                }
            }
        }
    }

    /**
     * Receives row actions from the adapter. The string list depends on the event: its first
     * element is the new name for EDIT_NAME, and the whole list is the chosen tags for
     * SELECT_CATEGORY.
     */
    private val itemEditListener: (position: Int, action: List<String>, event: ItemEditType) -> Unit =
        { position, value, event ->
            selectedPosition = position
            when (event) {
                ItemEditType.EDIT_NAME -> adapter.setItemName(position, value[0])

                ItemEditType.SELECT_CATEGORY -> {
                    // Replaces the tag list outright rather than merging it.
                    adapter.uploadFiles[position].tags = value
                }

                ItemEditType.PLAYING -> {
                    val uploadMediaFile = adapter.uploadFiles[position]
                    val uri = uploadMediaFile.uri
                    val transportControls = mediaController.mediaSessionConnection.transportControls
                    val nowPlaying = mediaController.mediaSessionConnection.nowPlaying.value
                    val playbackState = mediaController.mediaSessionConnection.playbackState.value
                    // Buffering, playing or paused means the player already has media loaded
                    val isPrepared = playbackState != null &&
                            (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                    playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                                    playbackState.state == PlaybackStateCompat.STATE_PAUSED)
                    // Playback is only toggled when the player already holds media and its
                    // MEDIA_URI metadata equals this item's uri; any other item, or an unprepared
                    // player, goes through the else branch.
                    if (isPrepared && uri.toString() == nowPlaying?.d("android.media.metadata.MEDIA_URI")) {
                        mediaController.togglePlayback(true)
                    } else {
                        transportControls.d(uri, null)
                        transportControls.b()
                        mediaController.events.j(Event(true))
                    }
                    // Same highlight update as the events observer, but keyed by the tapped
                    // position.
                    val previousPosition = adapter.playingPosition
                    adapter.lastPlayingPosition = previousPosition
                    adapter.playingPosition = position
                    if (previousPosition != position) {
                        adapter.notifyItemChanged(previousPosition, "play")
                    }
                    adapter.notifyItemChanged(adapter.playingPosition, "play")
                }

                ItemEditType.DELETED -> {
                    // Stops playback before the row disappears, so a removed item is not left
                    // playing.
                    mediaController.stop()
                    adapter.removeItem(position)
                    // Every cache file whose name contains the part of the item's name before the
                    // first dot is deleted. For "song.v2.mp3" the stem is "song", which matches
                    // both "song_cut.mp3" and "mysong.wav".
                    val fileName = audioList[position].name
                    cacheDir.also { folder ->
                        folder.list()?.forEach { caFileName ->
                            val split = fileName
                                .substringBefore(".")
                            // A name starting with a dot gives an empty stem, which contains()
                            // would match against every file, so it is skipped.
                            if (split.isNotEmpty() && caFileName.contains(split)) {
                                val filePath = folder.canonicalPath + File.separator + caFileName
                                File(filePath).delete()
                            }
                        }
                    }
                    audioList.removeAt(position)
                    selectedPosition = -1
                    // Leaving the screen once the last item is gone.
                    if (audioList.size == 0) {
                        finish()
                    }
                }

                ItemEditType.CROP -> {
                    mediaController.stop()
                    editPosition = position
                    val tempAudio = audioList[position]

                    val dialogBuilder = AlertDialog.Builder(this)
                    val dialogView = layoutInflater.inflate(R.layout.dialog_status, null, false)
                    val textHint = dialogView.findViewById<TextView>(R.id.textHint)
                    // The estimated wait shown in the dialog is 1 under a minute and otherwise 3
                    // times the whole minutes. A duration of 150000 gives 150, and with
                    // whole-number division 3 * 2 = 6.
                    val tempDuration = tempAudio.duration.div(1000)
                    val cal = if (tempDuration < 60) 1 else 3 * (tempDuration.div(60))
                    textHint.text = resources.getString(R.string.tx_crop_status, cal)
                    dialogBuilder.setView(dialogView)
                    val dialog = dialogBuilder.show()
                    // Not cancelable; it is dismissed only when level calculation ends, either
                    // way.
                    dialog.setCancelable(false)

                    // True only when the path had to be looked up through MediaStore, meaning the
                    // item was not recognised as a previously cropped file.
                    var isFirstCrop = false
                    val filePath = tempAudio.uri.toString()
                    var croppedFilePath: String? = null
                    // If the uri text contains the stem of any earlier cropped file name, the uri
                    // string itself is used as the file path.
                    for (uploadedName in uploadedFileNames) {
                        val substring = uploadedName.substringBefore(".")
                        if (filePath.contains(substring)) {
                            croppedFilePath = filePath
                            break
                        }
                    }

                    if (croppedFilePath == null) {
                        isFirstCrop = true
                        // Reads the DATA column for the uri. It yields null when the query returns
                        // no cursor or anything throws; an empty result makes getString throw, so
                        // that case also lands in the catch. The cursor is closed on every path.
                        croppedFilePath = tempAudio.uri.run {
                            var cursor: Cursor? = null
                            try {
                                val proj = arrayOf(MediaStore.Images.Media.DATA)
                                cursor = contentResolver.query(this, proj, null, null, null)
                                if (cursor == null) {
                                    null
                                } else {
                                    val colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                                    cursor.moveToFirst()
                                    cursor.getString(colIndex)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            } finally {
                                cursor?.close()
                            }
                        }
                    }

                    // Decoding and level calculation run on the IO dispatcher to keep the main
                    // thread free.
                    CoroutineScope(Dispatchers.IO).launch {
                        val levels = try {
                            val soundFile = SoundFile.create(croppedFilePath, null)

                            val levelCalculator = LevelCalculator()
                            // A null SoundFile fails the !! here and is caught below, so the
                            // dialog closes and the crop screen is not opened.
                            levelCalculator.calculateLevels(soundFile!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            dialog.dismiss()
                            return@launch
                        }

                        dialog.dismiss()

                        // CropActivity gets the file, the levels wrapped in PcmEntity, the row
                        // position and whether this is the first crop.
                        val intent = Intent(this@UploadActivity, CropActivity::class.java).apply {
                            putExtra("crop_media_file", audioList[position])
                            putExtra("pcm_data", PcmEntity(levels.toList()))
                            putExtra("position", editPosition)
                            putExtra("isFirstCrop", isFirstCrop)
                        }
                        // Request code 1 is the one onActivityResult checks.
                        startActivityForResult(intent, 1)
                    }
                }
            }
        }


    /**
     * Result code 1 removes the cropped item, and 2 replaces it with the file at "updatePath". Any
     * other code leaves the list unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == 1) {
                adapter.removeItem(editPosition)
                audioList.removeAt(selectedPosition)
                selectedPosition = -1
                if (audioList.size == 0) {
                    finish()
                }
            } else if (resultCode == 2) {
                // A missing "updatePath" makes Uri.parse throw before the !! is reached.
                val cropPath = Uri.parse(data?.getStringExtra("updatePath"))
                cropViewModel.pickFile(this, cropPath!!).observe(this) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            val uploadMediaFile = it.data as UploadMediaFile
                            // Keeps the name the user typed rather than the name of the newly
                            // picked file.
                            uploadMediaFile.name = audioList[selectedPosition].name
                            audioList[editPosition] = uploadMediaFile
                            // Recorded so a later crop recognises this file and the cache clearing
                            // removes it.
                            uploadedFileNames.add(uploadMediaFile.name)

                            // The adapter is pointed at audioList itself, then fully rebound.
                            adapter.uploadFiles = audioList
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cached crop files are cleared here and again in onDestroy.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        CacheFiles.clear(uploadedFileNames, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        CacheFiles.clear(uploadedFileNames, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Used both at start-up and after an ERROR status, so the button becomes usable again and
     * progress is hidden.
     */
    private fun resetPublishState() {
        isUploading = false
        publish.isClickable = true
        publish.isEnabled = true
        progressGroup.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Writes the same extra key that onCreate reads into audioList.
         */
        fun createIntent(context: Context, mediaFiles: ArrayList<UploadMediaFile>): Intent = Intent(context, UploadActivity::class.java).apply {
            putParcelableArrayListExtra("extra_upload_media_files", mediaFiles)
        }
    }
}
