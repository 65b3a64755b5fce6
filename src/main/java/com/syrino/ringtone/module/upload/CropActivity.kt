/*
 * Lets the user pick a start and end time within an audio file on a scrollable waveform and a
 * two-thumb range bar, preview that range, then cut it with FFmpeg. onCreate reads the media file,
 * the isFirstCrop flag and the PCM samples from the intent, then sets up the range bar, listeners
 * and waveform before observing playback. Times are kept in milliseconds (leftProgress,
 * rightProgress, playPosition), and weight converts them to scroll pixels. A drag stores a pending
 * bound that only becomes the real bound when the touch ends. The activity finishes with
 * DELETE_RESULT_CODE, or with UPDATE_RESULT_CODE and the cut file's path.
 */
package com.syrino.ringtone.module.upload

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.arthenica.mobileffmpeg.Config
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.module.upload.view.WaveView
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ToastUtils

import java.io.File

/**
 * Intent extra key for the UploadMediaFile parcelable.
 */
private const val CROP_MEDIA_FILE: String = "crop_media_file"

class CropActivity : AppCompatActivity(R.layout.activity_crop) {

    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModelWithUpdateInterval(this, 1)
    }
    /**
     * Set from the intent in onCreate; later code dereferences it with !!, so the extra must be
     * present.
     */
    private var uploadMediaFile: UploadMediaFile? = null
    /**
     * Mirrors the latest playItemEvent value and decides whether a left-bound change restarts
     * playback.
     */
    private var isPlaying = false
    /**
     * Resolved source path; the complete handler replaces it with the path of the cache copy.
     */
    private var filePath: String? = null
    /**
     * Millisecond position where the next play tap resumes.
     */
    private var playPosition = 0
    /**
     * Pending thumb positions while dragging; they are copied into leftProgress or rightProgress
     * only in onStopTrackingTouch.
     */
    private var lastLeftPosition = 0
    private var lastRightPosition = 0
    /**
     * Committed range bounds in milliseconds, starting as 0 and the file's duration.
     */
    private var leftProgress = 0
    private var rightProgress = 0
    // -1: no thumb dragged, 1: left thumb, 2: right thumb
    private var dragLeftOrRight = -1

    // 每毫秒的像素数，等于波形向右滑动的像素数
    private var weight = 0f
    /**
     * Views are looked up lazily; the constructor's layout id is inflated during super.onCreate,
     * so they resolve on first use after that.
     */
    private val playPause by lazy { findViewById<AppCompatImageView>(R.id.playPause) }
    private val currentPlayTime by lazy { findViewById<TextView>(R.id.currentPlayTime) }
    private val scrollView by lazy { findViewById<HorizontalScrollView>(R.id.scrollView) }
    private val rangeSeekBar by lazy { findViewById<RangeSeekBar>(R.id.rangeSeekBar) }
    private val startTime by lazy { findViewById<TextView>(R.id.startTime) }
    private val endTime by lazy { findViewById<TextView>(R.id.endTime) }
    private val waveView by lazy { findViewById<WaveView>(R.id.waveView) }
    private val delete by lazy { findViewById<MaterialButton>(R.id.delete) }
    private val complete by lazy { findViewById<MaterialButton>(R.id.complete) }
    private val waveContainer by lazy { findViewById<LinearLayout>(R.id.waveContainer) }

    companion object {

        /**
         * Returned with no data after the user confirms deletion.
         */
        const val DELETE_RESULT_CODE = 1

        /**
         * Returned with the cut file's path under the "updatePath" extra.
         */
        const val UPDATE_RESULT_CODE = 2

        private fun newIntent(context: Context): Intent {
            return Intent(context, CropActivity::class.java)
        }

        /**
         * Only the media file is put here; the caller must also add "pcm_data", or initData
         * throws, and may add "isFirstCrop", which defaults to true.
         */
        fun newIntent(context: Context, mediaFile: UploadMediaFile): Intent {
            val intent = newIntent(context)
            intent.putExtra(CROP_MEDIA_FILE, mediaFile)
            return intent
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_red_24dp)

        uploadMediaFile = intent.getParcelableExtra(CROP_MEDIA_FILE)
        isFirstCrop = intent.getBooleanExtra("isFirstCrop", true)
        // On a first crop the URI is resolved through MediaStore to a file path; otherwise the
        // URI's string is used directly as the path.
        filePath = if (isFirstCrop) {
            getRealPathFromURI(uploadMediaFile!!.uri)
        } else {
            uploadMediaFile!!.uri.toString()
        }
        LogUtils.println("本地音乐路径：$filePath")
        LogUtils.println("文件参数：$uploadMediaFile")
        // initSeekBar and initData must run before the observers, because they set rightProgress
        // and weight, which the position observer uses.
        initSeekBar()

        addListener()

        initData()

        // peekContent reads the event's value without consuming it.
        playCtrlViewModel.playItemEvent.observe(this, Observer {
            isPlaying = it.peekContent()
            if (isPlaying) {
                playPause.setImageResource(R.drawable.ic_pause_circle_filled_red_30dp)
            } else {
                playPause.setImageResource(R.drawable.ic_play_circle_filled_red_30dp)
            }
        })

        // Position 0 is ignored. For example, with weight 0.75 a position of 4000 ms scrolls to
        // 3000 px. At or past the right bound playback stops; before it, the view follows playback
        // only while no thumb is dragged, so it does not fight the drag scrolling.
        playCtrlViewModel.mediaPosition.observe(this, Observer {
            if (it != 0L) {
                if (isPlaying) {
                    currentPlayTime.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(this, it)
                }
                if (it >= rightProgress) {
                    scrollView.smoothScrollTo((it.toInt() * weight).toInt(), 0)
                    playCtrlViewModel.stop()
                    playPosition = leftProgress
                } else {
                    if (isPlaying && dragLeftOrRight == -1) {
                        scrollView.smoothScrollTo((it.toInt() * weight).toInt(), 0)
                    }
                }
                playPosition = it.toInt()
            }
        })
    }

    /**
     * The up button stops playback before leaving, just as the delete flow does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                playCtrlViewModel.stop()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback so audio does not outlive the screen.
        playCtrlViewModel.stop()
    }

    /**
     * The bar's range and both thumbs span 0 to the duration in milliseconds; overlap lets start
     * and end meet.
     */
    private fun initSeekBar() {
        leftProgress = 0
        rightProgress = this.uploadMediaFile!!.duration
        rangeSeekBar.setRange(leftProgress.toFloat(), rightProgress.toFloat())
        rangeSeekBar.setProgress(leftProgress.toFloat(), rightProgress.toFloat())
        startTime.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(this, leftProgress.toLong())
        endTime.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(this, rightProgress.toLong())
        rangeSeekBar.setEnableThumbOverlap(true)
    }

    private fun addListener() {
        playPause.setOnClickListener {
            // After playback has reached the end, play restarts from the left bound; the right
            // bound is always passed as the stop point.
            if (playPosition >= rightProgress) {
                playCtrlViewModel.playUriWithPos(this.uploadMediaFile!!.uri, true, leftProgress, rightProgress)
            } else {
                playCtrlViewModel.playUriWithPos(this.uploadMediaFile!!.uri, true, playPosition, rightProgress)
            }
        }

        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            // Records which thumb is moving so onRangeChanged scrolls to that thumb and the
            // position observer stops auto-scrolling.
            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                if (isLeft) {
                    dragLeftOrRight = 1
                    // Snapshot the bound at drag start; each range change moves it with the
                    // thumb and scrolls to the thumb's new position.
                    lastLeftPosition = leftProgress
                } else {
                    dragLeftOrRight = 2
                    lastRightPosition = rightProgress
                }
            }

            // Labels follow both thumbs live, while only the dragged thumb's value is kept as
            // pending.
            override fun onRangeChanged(view: RangeSeekBar, min: Float, max: Float, isFromUser: Boolean) {
                startTime.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(this@CropActivity, min.toLong(), false)
                endTime.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(this@CropActivity, max.toLong(), false)
                if (dragLeftOrRight == 1) {
                    val p = min.toInt()
                    scrollView.smoothScrollTo((p * weight).toInt(), 0)
                    lastLeftPosition = p
                } else if (dragLeftOrRight == 2) {
                    val p = max.toInt()
                    scrollView.smoothScrollTo((p * weight).toInt(), 0)
                    lastRightPosition = p
                }
            }

            // Commits the pending bound. A left drag moves the play position to the new start and
            // restarts playback if it was playing. A right bound earlier than the play position is
            // rejected: the bar snaps back to the committed bounds and a toast is shown.
            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                if (isLeft) {
                    leftProgress = lastLeftPosition
                    playPosition = leftProgress
                    if (isPlaying) {
                        playCtrlViewModel.playUriWithPos(this@CropActivity.uploadMediaFile!!.uri, false, playPosition, rightProgress)
                    }
                } else {
                    if (lastRightPosition < playPosition) {
                        lastRightPosition = rightProgress
                        rangeSeekBar.setProgress(leftProgress.toFloat(), rightProgress.toFloat())
                        Toast.makeText(this@CropActivity, "结束时间不能在当前播放位置之前", Toast.LENGTH_SHORT).show()
                    } else {
                        rightProgress = lastRightPosition
                    }
                }
                // The highlight is given in pixels, using the same weight as the scrolling.
                waveView.refreshHighlightUI(leftProgress * weight, rightProgress * weight)
                dragLeftOrRight = -1

            }
        })

        // The negative button can only be fetched after show(), which is why its color is set on
        // the shown dialog.
        delete.setOnClickListener {
            MaterialAlertDialogBuilder(this@CropActivity)
                    .setTitle(R.string.alert_dialog_delete_audio_title)
                    .setMessage(R.string.alert_dialog_delete_audio_content)
                    .setNegativeButton(R.string.alert_dialog_cancel, null)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        playCtrlViewModel.stop()
                        setResult(DELETE_RESULT_CODE)
                        finish()
                    }.show().getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(this@CropActivity, R.color.colorBlack))
        }

        // Works on a copy in cacheDir, so the FFmpeg cut never reads the source file in place.
        complete.setOnClickListener {

            val fileName: String = uploadMediaFile!!.name
            // The copy keeps the name prefix and extension; a prefix shorter than the three
            // characters createTempFile requires is padded.
            val targetFile = File.createTempFile(FileUtils.getFileNamePrefix(fileName).padEnd(3, '_'), "." + FileUtils.getFileSuffix(fileName), cacheDir)
            val sourceFile = if (isFirstCrop) {
                getRealPathFromURI(uploadMediaFile!!.uri)?.let { File(it) }
            } else {
                File(uploadMediaFile!!.uri.toString())
            }
            sourceFile?.copyTo(targetFile, true)
            filePath = targetFile.canonicalPath

            // A source that cannot be resolved shows an error and leaves the activity open.
            if (null == sourceFile) {
                Toast.makeText(this@CropActivity, resources.getString(R.string.application_error), Toast.LENGTH_SHORT).show()
            } else {
                // Cuts from the left bound for the range's length; for example, left 5000 and
                // right 20000 give start 5000 and length 15000 ms.
                val (code, path) = FFmpegUtils.cropAudio(this@CropActivity, filePath!!, null, leftProgress, rightProgress - leftProgress)
                when (code) {
                    Config.RETURN_CODE_SUCCESS -> {
                        LogUtils.d("Crop Success")
                        ToastUtils.show(this@CropActivity, resources.getString(R.string.crop_success))
                        setResult(UPDATE_RESULT_CODE, Intent().putExtra("updatePath", path))
                        finish()
                    }
                    // Cancel and error only log, the latter dumping FFmpeg's last command output,
                    // and the user stays on the screen.
                    Config.RETURN_CODE_CANCEL -> LogUtils.d("Crop Cancel")
                    else -> {
                        LogUtils.d("Crop Error")
                        Config.printLastCommandOutput(Log.INFO)
                    }
                }
            }
        }
    }

    private fun initData() {
        val dataEntity = intent.getParcelableExtra<PcmEntity>("pcm_data")!!
        val datas = dataEntity.data
        // Worked example: 2000 samples over 40000 ms gives 15 * 2000 / 40000 = 0.75 pixels per
        // millisecond.
        weight = 15F * datas.size / this.uploadMediaFile!!.duration
        waveView.setData(datas.toMutableList())
        // The container is widened to the waveform's computed width so the horizontal scroll view
        // has content to scroll across.
        val layoutParams = FrameLayout.LayoutParams(waveView.calculateViewWidth(datas.size), FrameLayout.LayoutParams.MATCH_PARENT)
        waveContainer.layoutParams = layoutParams
    }

    private var isFirstEnter = true
    /**
     * Overwritten in onCreate from the "isFirstCrop" extra, defaulting to true.
     */
    private var isFirstCrop = true

    /**
     * 通过 uri 获取文件的绝对路径
     */
    private fun getRealPathFromURI(uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            // The DATA column name is shared across MediaStore media, so it serves audio URIs as
            // well.
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(uri, proj, null, null, null) ?: return null
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            // The moveToFirst result is not checked; on an empty cursor getString throws, and the
            // catch turns that into null.
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }
}
