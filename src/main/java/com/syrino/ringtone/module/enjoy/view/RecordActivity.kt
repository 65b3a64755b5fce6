/*
 * Runs a screen that records audio, draws the incoming audio data as a scrolling waveform, and
 * lets the user play back, delete or save the take. All recording and playback state lives in
 * RecordViewModel: the activity observes its LiveData to update icons, the duration text and the
 * waveform, and click handlers call back into it. Two scroll offsets link the waveform observer
 * and the playback coroutine to the HorizontalScrollView. The take stays on disk only until the
 * activity is destroyed for a reason other than a configuration change.
 */
package com.syrino.ringtone.module.enjoy.view

import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syrino.ringtone.R
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.module.enjoy.viewmodel.PlayStatus
import com.syrino.ringtone.module.enjoy.viewmodel.RecordStatus
import com.syrino.ringtone.module.enjoy.viewmodel.RecordViewModel
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ScreenUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordActivity : AppCompatActivity(R.layout.activity_record) {

    companion object {
        /**
         * Builds an explicit intent for this screen.
         */
        fun newIntent(context: Context) = Intent(context, RecordActivity::class.java)
    }

    private var recordTime = 0
    /**
     * Scroll target in pixels while recording. Each audio chunk adds 15, so after 10 chunks the
     * view is scrolled to x = 150. A successful delete resets it to 0 so the next take starts at
     * the left edge.
     */
    var recordScrollDistance = 0f
    /**
     * Scroll target in pixels during playback. The playback coroutine resets it to 0 only when it
     * exits on STOP, or on PAUSE while recording.
     */
    var playScrollDistance = 0f
    /**
     * Scoped to the activity and kept across configuration changes, which onDestroy depends on.
     */
    private val recordViewModel by viewModels<RecordViewModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Chunks that arrive during playback are dropped. That way the recording scroll does not
        // fight the playback scroll.
        recordViewModel.audioByteData.observe(this, Observer {
            if (recordViewModel.playingState.value == PlayStatus.PLAYING) return@Observer
            val recordView = findViewById<AudioRecordView>(R.id.audioRecordView)
            recordView.refreshView(it)
            recordScrollDistance += 15f
            val scrollView = findViewById<HorizontalScrollView>(R.id.scrollView)
            scrollView.smoothScrollTo(recordScrollDistance.toInt(), 0)
        })


        // PAUSE and STOP both allow toggling the recording. Only an active playback blocks it.
        findViewById<AppCompatImageButton>(R.id.recordButton).setOnClickListener {
            if (recordViewModel.playingState.value == PlayStatus.PLAYING) {
                Toast.makeText(this, "请先暂停当前播放", Toast.LENGTH_SHORT).show()
            } else {
                toggleRecord()
            }

        }
        findViewById<AppCompatImageButton>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.deleteLayout).setOnClickListener {
            // The !! requires recordingState to hold a value before any click, or this throws. The
            // guard stops deleting a file that is being recorded or played.
            if (recordViewModel.recordingState.value!! || recordViewModel.playingState.value == PlayStatus.PLAYING) {
                Toast.makeText(this, "请先结束音频录制或播放", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A null path means there is no take to act on. The play and finish handlers use the
            // same guard.
            if (recordViewModel.recordFilePath == null) {
                Toast.makeText(this, "暂无音频信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Deletion runs only from the positive button. The negative button's colour is set
            // after show(), because the dialog's buttons exist only once it is shown.
            MaterialAlertDialogBuilder(this).apply {
                setTitle(R.string.alert_dialog_delete_audio_title)
                setMessage(R.string.alert_dialog_delete_audio_content)
                setNegativeButton(R.string.alert_dialog_cancel, null)
                setPositiveButton(R.string.delete) { dialog: DialogInterface, which: Int ->
                    when (recordViewModel.deleteRecord()) {
                        RecordStatus.SUCCESS -> {
                            Toast.makeText(this@RecordActivity, "删除成功", Toast.LENGTH_SHORT).show()
                            val recordView =
                                findViewById<AudioRecordView>(R.id.audioRecordView)
                            recordView.clearView()
                            recordScrollDistance = 0f
                        }
                        RecordStatus.ERROR -> Toast.makeText(
                            this@RecordActivity,
                            "删除失败",
                            Toast.LENGTH_SHORT
                        ).show()
                        else -> Unit
                    }
                }
            }.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(
                    this@RecordActivity,
                    R.color.colorBlack
                )
            )
        }
        // Playback is allowed only when not recording, but it is allowed during PAUSE or STOP of a
        // previous playback.
        findViewById<LinearLayout>(R.id.playLayout).setOnClickListener {
            if (recordViewModel.recordingState.value!!) {
                Toast.makeText(this, "请先结束音频录制", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (recordViewModel.recordFilePath == null) {
                Toast.makeText(this, "暂无音频信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Dispatchers.Main queues this block instead of running it inline. The playingState
            // check below therefore still sees the state from before the click, and STOP means
            // this click starts a fresh playback that needs the scroll coroutine.
            CoroutineScope(Dispatchers.Main).launch {
                recordViewModel.togglePlay()
            }
            //执行播放时移动scrollView
            if (recordViewModel.playingState.value == PlayStatus.STOP) {
                //开启协程滚动scrollView
                val offset =
                    ScreenUtils.getScreenWidth(this).toFloat() / 2 / recordViewModel.recordIntervalTimes.size
                // The offset splits half the screen width over the recorded intervals. With a 1080
                // px screen and 9 intervals, each step adds 1080/2/9 + 15 = 75 px. An empty list
                // runs no steps.
                lifecycleScope.launch(Dispatchers.IO) {
                    for (index in 0 until recordViewModel.recordIntervalTimes.size) {
                        val interval = recordViewModel.recordIntervalTimes[index]
                        playScrollDistance += offset + 15f
                        val scrollView =
                            findViewById<HorizontalScrollView>(R.id.scrollView)
                        val distance = playScrollDistance.toInt()
                        // The coroutine runs on IO, so the scroll is posted to the view's thread.
                        // Copying the value into a local val keeps this step's value for the
                        // posted runnable.
                        scrollView.post { scrollView.smoothScrollTo(distance, 0) }
                        LogUtils.d("播放滚动$playScrollDistance")
                        // Each step waits the interval stored for that index before the next
                        // scroll.
                        delay(interval)
                        // The next interval waits until the state reads PLAYING. STOP, or PAUSE
                        // while recording, ends the scrolling and resets the distance. PAUSE
                        // without recording keeps polling here.
                        while (true) {
                            //出现播放暂停状态时中断协程，并将状态切换为停止
                            if (recordViewModel.playingState.value == PlayStatus.PLAYING) {
                                // Playback continues, so the loop moves on to the next index.
                                break
                            } else if (recordViewModel.recordingState.value!! && recordViewModel.playingState.value == PlayStatus.PAUSE) {
                                // Playback is stopped so that it ends in a clean state while
                                // recording.
                                recordViewModel.stopPlay()
                                playScrollDistance = 0f
                                return@launch
                            } else if (recordViewModel.playingState.value == PlayStatus.STOP) {
                                recordViewModel.stopPlay()
                                playScrollDistance = 0f
                                return@launch
                            }
                            // Polling every 20 ms keeps a paused playback waiting without ending
                            // the coroutine.
                            delay(20)
                        }
                    }
                }
            }
        }
        // Saving is refused only while recording, and RecordSaveFragment is shown under the tag
        // "record_save".
        findViewById<LinearLayout>(R.id.finishLayout).setOnClickListener {
            if (recordViewModel.recordingState.value!!) {
                Toast.makeText(this, "请先结束音频录制", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (recordViewModel.recordFilePath == null) {
                Toast.makeText(this, "暂无音频信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            RecordSaveFragment().show(supportFragmentManager, "record_save")
        }
        // The record button icon reflects recording on or off.
        recordViewModel.recordingState.observe(this, Observer {
            if (it) {
                findViewById<AppCompatImageButton>(R.id.recordButton).setImageResource(R.drawable.ic_record_pause)
            } else {
                findViewById<AppCompatImageButton>(R.id.recordButton).setImageResource(R.drawable.ic_record_start)
            }
        })
        // Each duration update is formatted by NowPlayingMetadata and written to the duration
        // text.
        recordViewModel.recordingDuration.observe(this, Observer {
            val recordDurationView = findViewById<TextView>(R.id.recordDuration)
            recordDurationView.text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimalTwo(
                this,
                it
            )
        })

        // Null states are skipped. PAUSE and STOP share the play icon.
        recordViewModel.playingState.observe(this,
            Observer { playStatus ->
                playStatus ?: return@Observer
                when (playStatus) {
                    PlayStatus.PLAYING -> {
                        findViewById<AppCompatImageView>(R.id.playPauseView).setImageResource(R.drawable.ic_record_play_pause)
                    }
                    PlayStatus.PAUSE, PlayStatus.STOP -> {
                        findViewById<AppCompatImageView>(R.id.playPauseView).setImageResource(R.drawable.ic_record_play)
                    }
                }
            }
        )
    }

    /**
     * When the activity is recreated for a configuration change, the retained view model still
     * points at the file, so it is deleted only on a real destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        //销毁时删除原始录音音频文件
        if (!isChangingConfigurations) recordViewModel.deleteRecord()
    }

    /**
     * The activity is passed as the context for recording.
     */
    private fun toggleRecord() {
        recordViewModel.toggleRecord(this)
    }
}
