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

    private val mediaController by lazy { InjectorUtils.provideMediaControllerViewModel(this, 1000L) }

    private val cropViewModel by viewModels<PickupViewModel>()

    private lateinit var audioList: ArrayList<UploadMediaFile>

    private lateinit var adapter: UploadAdapter

    private var isUploading = false

    /**
     * -1 means no item is being cropped.
     */
    private var editPosition = -1

    private var selectedPosition = -1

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

        audioList = intent.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files") as ArrayList<UploadMediaFile>
        val categories = listOf("emotion", "quote", "electro", "cover", "mixset")
        adapter = UploadAdapter(this, audioList, itemEditListener, categories)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        resetPublishState()

        mediaController.events.observe(this) {
            val isPlaying = it.content
            adapter.isPlaying = isPlaying
            val previousPosition = adapter.playingPosition
            adapter.lastPlayingPosition = previousPosition
            adapter.playingPosition = selectedPosition
            // Same as the item handler: clear the old row's play state, then mark the selected
            // one.
            if (previousPosition != selectedPosition) {
                adapter.notifyItemChanged(previousPosition, "play")
            }
            adapter.notifyItemChanged(adapter.playingPosition, "play")
        }
        mediaController.duration.observe(this) {
            val position = selectedPosition
            adapter.duration = PlaybackDuration.format(adapter.durationSource, it, false)
            adapter.notifyItemRangeChanged(position, 1, "duration")
        }

        uploadViewModel.progressCount.observe(this) {
            // Progress updates are shown only after a LOADING status has set isUploading.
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

        publish.setOnClickListener {
            val uploadFiles: List<UploadMediaFile> = adapter.uploadFiles
            if (uploadFiles.isEmpty()) {
                Toaster.show(this, R.string.tx_nothing_chosen)
                return@setOnClickListener
            }
            // Validation stops at the first file with no tags or a blank name, and nothing is
            // published. Tags are checked before the name.
            uploadFiles.forEach {
                if (it.tags.isEmpty()) {
                    Toaster.showText(this, getString(R.string.tx_format_chosen_none, it.name), 0)
                    return@setOnClickListener
                } else if (it.name.isEmpty() || it.name.trim().isEmpty()) {
                    Toaster.show(this, R.string.tx_invalid_ringtone_name)
                    return@setOnClickListener
                }
            }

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
                        // finish() does not return, so cache cleanup and navigation still run
                        // after it.
                        CacheFiles.clear(uploadedFileNames, this)
                        if (ClickGuard.isLoggedIn(this)) {
                            val accountId: Long =
                                PreferenceUtils.getLong("current_account_id", -1L, this)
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
                        // After an error the button is enabled again, so a retry is possible.
                        resetPublishState()
                        Toaster.showText(this, it.msg, 0)
                    }
                }
            }
        }
    }

    private val itemEditListener: (position: Int, action: List<String>, event: ItemEditType) -> Unit =
        { position, value, event ->
            selectedPosition = position
            when (event) {
                ItemEditType.EDIT_NAME -> adapter.setItemName(position, value[0])

                ItemEditType.SELECT_CATEGORY -> {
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
                    // Toggles the current player only when it already has media loaded and that
                    // media's URI matches this item; otherwise this item's uri is sent to the
                    // player.
                    if (isPrepared && uri.toString() == nowPlaying?.d("android.media.metadata.MEDIA_URI")) {
                        mediaController.togglePlayback(true)
                    } else {
                        transportControls.d(uri, null)
                        transportControls.b()
                        mediaController.events.j(Event(true))
                    }
                    // The previous row is refreshed only when it differs, so the same row is not
                    // notified twice with the "play" payload.
                    val previousPosition = adapter.playingPosition
                    adapter.lastPlayingPosition = previousPosition
                    adapter.playingPosition = position
                    if (previousPosition != position) {
                        adapter.notifyItemChanged(previousPosition, "play")
                    }
                    adapter.notifyItemChanged(adapter.playingPosition, "play")
                }

                ItemEditType.DELETED -> {
                    mediaController.stop()
                    adapter.removeItem(position)
                    val fileName = audioList[position].name
                    // Deletes cache files whose names contain this file's name up to its first
                    // dot, for example earlier crop outputs.
                    cacheDir.also { folder ->
                        folder.list()?.forEach { caFileName ->
                            val split = fileName
                                .substring(0, fileName.indexOf("."))
                            if (caFileName.contains(split)) {
                                val filePath = folder.canonicalPath + File.separator + caFileName
                                File(filePath).delete()
                            }
                        }
                    }
                    audioList.removeAt(position)
                    // -1 marks no selected row after its removal.
                    selectedPosition = -1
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
                    val tempDuration = tempAudio.duration.div(1000)
                    // Wait estimate shown in the dialog: 1 for clips under 60 s, otherwise 3 per
                    // full minute, so 150 s gives 6.
                    val cal = if (tempDuration < 60) 1 else 3 * (tempDuration.div(60))
                    textHint.text = resources.getString(R.string.tx_crop_status, cal)
                    dialogBuilder.setView(dialogView)
                    val dialog = dialogBuilder.show()
                    dialog.setCancelable(false)

                    var isFirstCrop = false
                    val filePath = tempAudio.uri.toString()
                    var croppedFilePath: String? = null
                    // A source whose uri matches the part of a name before its first dot in
                    // uploadedFileNames is treated as an earlier crop output, and its uri string
                    // is used as a file path directly.
                    for (uploadedName in uploadedFileNames) {
                        val substring = uploadedName.substring(0, uploadedName.indexOf("."))
                        if (filePath.contains(substring)) {
                            croppedFilePath = filePath
                            break
                        }
                    }

                    // On a first crop, the file path comes from the MediaStore DATA column. It is
                    // null when the query returns no cursor or throws.
                    if (croppedFilePath == null) {
                        isFirstCrop = true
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

                    // Decoding and level calculation run on the IO dispatcher, off the main
                    // thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val mInputFile = File(croppedFilePath)
                        if (!mInputFile.exists()) {
                            throw FileNotFoundException(croppedFilePath)
                        }
                        var soundFile: SoundFile? = null
                        // The format is taken from the lowercased text after the last dot. Any
                        // other extension, or none, leaves soundFile null.
                        val splits = mInputFile.name.toLowerCase().split(".")
                        val outputFormat =
                            listOf("mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg")
                        if (splits.size >= 2 && outputFormat.contains(splits[splits.size - 1])) {
                            soundFile = SoundFile().apply {
                                mProgressListener = null
                                // Read in the audio file so that we can display it.
                                val extractor = MediaExtractor()
                                mFile = mInputFile
                                mFileSize = mFile.length().toInt()
                                extractor.setDataSource(mFile.path)

                                // Use the first audio track of the file.
                                val numTracks = extractor.trackCount
                                var trackIndex: Int
                                var af: MediaFormat? = null
                                trackIndex = 0
                                while (trackIndex < numTracks) {
                                    af = extractor.getTrackFormat(trackIndex)
                                    if (af.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                                        extractor.selectTrack(trackIndex)
                                        break
                                    }
                                    ++trackIndex
                                }
                                if (trackIndex == numTracks) {
                                    throw this.Exception("No audio track found in $mFile")
                                }
                                // af is non-null here: an empty track list makes trackIndex equal
                                // numTracks, which throws above, and otherwise the loop read at
                                // least one format.
                                mChannels = af!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                mSampleRate = af.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                // Expected number of samples per channel, from the declared duration
                                val numFrames =
                                    (af.getLong(MediaFormat.KEY_DURATION) / 1000000.0f * mSampleRate + 0.5f).toInt()
                                // Create decoder
                                val c = MediaCodec.createDecoderByType(af.getString(MediaFormat.KEY_MIME))
                                c.configure(af, null, null, 0)
                                c.start()

                                // Copy the decoded samples into one growing byte buffer.
                                val inputBuffers = c.inputBuffers
                                var outputBuffers = c.outputBuffers
                                val info = MediaCodec.BufferInfo()
                                // Starts at 1 MiB and grows on demand below.
                                mDecodedBytes = ByteBuffer.allocate(1 shl 20)

                                var firstSampleData = true
                                var decodedSamplesSize = 0
                                var done = false
                                var numSamplesRead = 0
                                var decodedSamples = ByteArray(0)
                                while (true) {
                                    // Read data from the file into the codec.
                                    val inputBufferIndex = c.dequeueInputBuffer(100)
                                    if (!done && inputBufferIndex >= 0) {
                                        val sampleSize = extractor.readSampleData(
                                            inputBuffers[inputBufferIndex],
                                            0
                                        )
                                        // Only the very first sample is tested; firstSampleData is
                                        // cleared after any sample is handled.
                                        if (firstSampleData && af.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC && sampleSize == 2) {
                                            // The first two bytes of an AAC stream hold stream info, not
                                            // music data, so they are skipped instead of being decoded.
                                            extractor.advance()
                                            numSamplesRead += sampleSize
                                        } else if (sampleSize < 0) {
                                            // We have reached EOS on the input, just put an empty buffer into the input buffer queue
                                            c.queueInputBuffer(
                                                inputBufferIndex,
                                                0,
                                                0,
                                                -1,
                                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                            )
                                            // Once end of input is queued, no more input is read,
                                            // but the loop keeps draining output until the decoder
                                            // reports end of stream.
                                            done = true
                                        } else {
                                            c.queueInputBuffer(
                                                inputBufferIndex,
                                                0,
                                                sampleSize,
                                                extractor.sampleTime,
                                                0
                                            )
                                            extractor.advance()
                                            numSamplesRead += sampleSize
                                            val progressListener = mProgressListener
                                            if (progressListener != null &&
                                                !progressListener.reportProgress(numSamplesRead.toFloat() / mFileSize)
                                            ) {
                                                // We are asked to stop reading the file.
                                                extractor.release()
                                                c.stop()
                                                c.release()
                                                // Leaves the apply block early, so the sample
                                                // counts, frame tables and bit rate below stay
                                                // unset.
                                                return@apply
                                            }
                                        }
                                        firstSampleData = false
                                    }
                                    // Get decoded stream from the decoder output buffers
                                    val outputBufferIndex = c.dequeueOutputBuffer(info, 100)
                                    if (outputBufferIndex >= 0 && info.size > 0) {
                                        // The copy array only grows when a larger chunk arrives,
                                        // and it is reused otherwise.
                                        if (decodedSamplesSize < info.size) {
                                            decodedSamplesSize = info.size
                                            decodedSamples = ByteArray(decodedSamplesSize)
                                        }
                                        outputBuffers[outputBufferIndex].get(decodedSamples, 0, info.size)
                                        outputBuffers[outputBufferIndex].clear()
                                        // Check if buffer is big enough. Resize it if it's too small.
                                        if (mDecodedBytes.remaining() < info.size) {
                                            // Getting a rough estimate of the total size, allocate 20% more, and
                                            //   make sure to allocate at least 5MB more than what is needed now.
                                            val position = mDecodedBytes.position()
                                            // Rough total size extrapolated from progress so far,
                                            // plus 20%. With 2 MiB decoded from 500 KB of a 1 MB
                                            // file, the ratio is 2 and newSize is about 4.8 MiB;
                                            // that gives only 2.8 MiB of headroom, so the check
                                            // below raises it.
                                            var newSize =
                                                (position * (1.0 * mFileSize / numSamplesRead) * 1.2).toInt()
                                            // The new buffer always leaves room for this output
                                            // chunk plus 5 MiB. Because of that, newSize always
                                            // exceeds the old capacity, and the whole old buffer
                                            // fits in the copy below.
                                            if (newSize - position < info.size + 5 * (1 shl 20)) {
                                                newSize = position + info.size + 5 * (1 shl 20)
                                            }
                                            var tmpBuffer: ByteBuffer? = null
                                            // Allocation is tried up to 10 times. If every attempt
                                            // throws OutOfMemoryError, the break below leaves the
                                            // decode loop, and only the samples decoded so far are
                                            // kept.
                                            var retry = 10
                                            while (retry > 0) {
                                                try {
                                                    tmpBuffer = ByteBuffer.allocate(newSize)
                                                    break
                                                } catch (oome: OutOfMemoryError) {
                                                    retry--
                                                }
                                            }
                                            if (retry == 0) {
                                                // we failed all the attempts, give up reading the audio
                                                break
                                            }
                                            // Copy the data into the new buffer
                                            mDecodedBytes.rewind()
                                            // rewind() keeps the old limit at capacity, so put()
                                            // copies the entire old buffer; restoring the position
                                            // afterwards makes later writes continue where they
                                            // left off.
                                            tmpBuffer!!.put(mDecodedBytes)
                                            mDecodedBytes = tmpBuffer
                                            mDecodedBytes.position(position)
                                        }
                                        mDecodedBytes.put(decodedSamples, 0, info.size)
                                        c.releaseOutputBuffer(outputBufferIndex, false)
                                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        outputBuffers = c.outputBuffers
                                    }
                                    // Decoding stops at the end-of-stream flag, or once the
                                    // decoded 16-bit frames reach numFrames. For stereo 44100 Hz
                                    // audio of 3 s, that is 132300 frames, or 529200 bytes.
                                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
                                        mDecodedBytes.position() / (mChannels * 2) >= numFrames
                                    ) {
                                        break
                                    }
                                }
                                // Sample count per channel: bytes divided by channels times 2. For
                                // example, 529200 bytes of stereo audio gives 132300.
                                mNumSamples = mDecodedBytes.position() / (mChannels * 2) // One sample = 2 bytes.
                                mDecodedBytes.rewind()
                                mDecodedBytes.order(ByteOrder.LITTLE_ENDIAN)
                                mDecodedSamples = mDecodedBytes.asShortBuffer()
                                // Average bit rate in kbit/s: file bits divided by seconds,
                                // divided by 1000. A 1000000-byte file with 2646000 samples at
                                // 44100 Hz (60 s) gives about 133.
                                mAvgBitRate = (mFileSize * 8 * (mSampleRate.toFloat() / mNumSamples) / 1000).toInt()
                                extractor.release()
                                c.stop()
                                c.release()

                                // Allocate and initialize the vectors, one entry per 1024 samples.
                                mSamplesCount = mNumSamples / 1024
                                if (mNumSamples % 1024 != 0) {
                                    mSamplesCount++
                                }
                                mFrameGains = IntArray(mSamplesCount)
                                mFrameLens = IntArray(mSamplesCount)
                                mFrameOffsets = IntArray(mSamplesCount)
                                // Bytes of compressed input per 1024-sample frame at the average
                                // bit rate. At 44100 Hz and 128 kbit/s this is about 371.
                                val frameLen = (1024.toFloat() / mSampleRate * (mAvgBitRate * 1000 / 8)).toInt()
                                for (i in 0 until mSamplesCount) { // frame by frame...
                                    var gain = -1
                                    for (j in 0 until 1024) { // get the frame gain...
                                        var value = 0
                                        for (k in 0 until mChannels) {
                                            // In the last partial frame the buffer can run out;
                                            // missing samples then add nothing, so the frame is
                                            // padded with silence.
                                            if (mDecodedSamples.remaining() > 0) {
                                                value += abs(mDecodedSamples.get().toInt())
                                            }
                                        }
                                        // The channels are averaged per sample, and the frame gain
                                        // is the loudest such average. It is stored as a square
                                        // root, so a peak of 16384 becomes 128.
                                        value = value / mChannels
                                        if (gain < value) {
                                            gain = value
                                        }
                                    }
                                    mFrameGains[i] = sqrt(gain.toDouble()).toInt()
                                    mFrameLens[i] = frameLen
                                    // Offsets are computed from i directly rather than summed, so
                                    // rounding does not accumulate; frame 2 at the rate above
                                    // starts near 742.
                                    mFrameOffsets[i] =
                                        (1024.toFloat() / mSampleRate * (mAvgBitRate * 1000 / 8 * i)).toInt()
                                }
                                // Rewound so that later readers of the samples start from the
                                // first one.
                                mDecodedSamples.rewind()
                            }
                        }

                        val levelCalculator = LevelCalculator()
                        val levels = levelCalculator.calculateLevels(soundFile!!)

                        dialog.dismiss()

                        val intent = Intent(this@UploadActivity, CropActivity::class.java).apply {
                            putExtra("crop_media_file", audioList[position])
                            putExtra("pcm_data", PcmEntity(levels.toList()))
                            putExtra("position", editPosition)
                            putExtra("isFirstCrop", isFirstCrop)
                        }
                        startActivityForResult(intent, 1)
                    }
                }
            }
        }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1 is the request code passed when starting CropActivity. Result 1 removes the edited
        // item; result 2 carries a new file path in "updatePath".
        if (requestCode == 1) {
            if (resultCode == 1) {
                adapter.removeItem(editPosition)
                audioList.removeAt(selectedPosition)
                selectedPosition = -1
                if (audioList.size == 0) {
                    finish()
                }
            } else if (resultCode == 2) {
                val cropPath = Uri.parse(data?.getStringExtra("updatePath"))
                cropViewModel.pickFile(this, cropPath!!).observe(this) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            val uploadMediaFile = it.data as UploadMediaFile
                            // The new file keeps the name shown for the selected item rather than
                            // the picked file's name.
                            uploadMediaFile.name = audioList[selectedPosition].name
                            audioList[editPosition] = uploadMediaFile
                            // Recording the name lets a later crop treat this file as already
                            // cropped, and lets cache cleanup find it.
                            uploadedFileNames.add(uploadMediaFile.name)

                            // The adapter is pointed at the updated list and fully redrawn.
                            adapter.uploadFiles = audioList
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Cleanup happens both here and in onDestroy, so a finish() from any path still clears the
        // cache files.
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
     * Restores the idle publish UI. It is used at start-up and after a failed upload.
     */
    private fun resetPublishState() {
        isUploading = false
        publish.isClickable = true
        publish.isEnabled = true
        progressGroup.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun createIntent(context: Context, mediaFiles: ArrayList<UploadMediaFile>): Intent = Intent(context, UploadActivity::class.java).apply {
            putParcelableArrayListExtra("extra_upload_media_files", mediaFiles)
        }
    }
}
