/*
 * Runs the full-screen player, whose ViewPager2 pages follow the playlist held by
 * playCtrlViewModel. A user swipe becomes a skip or a direct play request. A metadata change moves
 * the pager to the playing work's index. The shared value playerViewModel.currentViewPagerAction
 * tells the two apart: it is MANUAL_SWITCH after a drag and AUTO_SWITCH otherwise, and scrollState
 * records drags between settles. Once RECORD_AUDIO is granted, a Visualizer on the output mix
 * captures the waveform, turns it into magnitudes and posts them to playerViewModel.audioBytes.
 * The Visualizer is released on back and on destroy.
 */
package com.syrino.ringtone.module.player.view

import android.Manifest
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.ShareDialogFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.viewmodel.PlayMode
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlin.math.abs

class PlayerActivity : AppCompatActivity(R.layout.activity_player) {
    // ViewModel对象
    private val playCtrlViewModel by lazy { InjectorUtils.injectPlayCtrlViewModel(this) }
    /**
     * Activity-scoped ViewModel that supplies currentViewPagerAction, refreshPlaylist and
     * audioBytes for the logic below.
     */
    private val playerViewModel: PlayerViewModel by viewModels()

    /**
     * The work currently shown. The share buttons open a dialog only while this is non-null, and
     * it is refreshed whenever the metadata reports a new work id.
     */
    private var pepperWork: PepperWork? = null

    private var visualizer: Visualizer? = null

    /**
     * -1 means no work has been handled yet, so the first metadata update jumps the pager without
     * animation.
     */
    private var lastWorkId: Long = -1L

    /**
     * Index of the last selected page. It is compared with a new page to infer swipe direction,
     * and with a new playlist index to choose a smooth or instant scroll.
     */
    private var lastPosition: Int = 0
    //ViewPager适配器
    private lateinit var adapter: ViewPagerFragmentStateAdapter

    /**
     * Collects SCROLL_STATE_DRAGGING events since the last settle. A non-empty list at SETTLING
     * means the user dragged the page.
     */
    private var scrollState: MutableList<Int> = mutableListOf()

    /**
     * True when the intent asked for a cold start, in which case back opens MainActivity instead
     * of returning to the previous screen.
     */
    private var coldStart: Boolean = false
    private val back by lazy { findViewById<AppCompatImageButton>(R.id.back) }
    private val backLayout by lazy { findViewById<LinearLayout>(R.id.backLayout) }
    private val share by lazy { findViewById<AppCompatImageButton>(R.id.share) }
    private val shareLayout by lazy { findViewById<LinearLayout>(R.id.shareLayout) }
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.viewPager) }
    private val playerGuide by lazy { findViewById<ConstraintLayout>(R.id.playerGuide) }
    private val closeGuide by lazy { findViewById<AppCompatImageView>(R.id.closeGuide) }

    // 工作api对象
    protected val workApi = ApiClient.createService(PepperWorkApi::class.java)

    /**
     * onCreate
     *
     * @param savedInstanceState 活动状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置状态栏和导航栏透明
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        // Missing extra defaults to false, giving normal back navigation.
        coldStart = intent.getBooleanExtra("coldStart", false)
        LogUtils.d("冷启动：$coldStart")
        // The Visualizer is created only inside a grant callback. If the permission is denied,
        // only a toast appears and audioBytes is never updated. On M and above, both branches make
        // the same request and differ only in the rationale text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
             if (ContextCompat.checkSelfPermission(
                             this,
                             Manifest.permission.RECORD_AUDIO
                     ) != PackageManager.PERMISSION_GRANTED
             ) {
                 PermissionX.init(this)
                         .permissions(Manifest.permission.RECORD_AUDIO)
                         .onExplainRequestReason { scope, deniedList ->
                            scope.showRequestReasonDialog(
                                            deniedList,
                                            "请授予麦克风权限，以便可视化效果的正常显示",
                                            "好的"
                            )
                         }
                         .request { allGranted, _, _ ->
                            if (allGranted) {
                                initVisualizer()
                            } else {
                                ToastUtils.show(this, R.string.record_permission_rational)
                            }
                         }
             }else {
                 PermissionX.init(this)
                         .permissions(Manifest.permission.RECORD_AUDIO)
                         .onExplainRequestReason { scope, deniedList ->
                             scope.showRequestReasonDialog(
                                     deniedList,
                                     "请授予录音权限，以便可视化效果的正常显示",
                                     "好的"
                             )
                         }
                         .request { allGranted, _, _ ->
                             if (allGranted) {
                                 initVisualizer()
                             } else {
                                 ToastUtils.show(this, R.string.record_permission_rational)
                             }
                         }
             }
        } else{
             // Below M no rationale dialog is configured, only the request itself.
             PermissionX.init(this)
                     .permissions(Manifest.permission.RECORD_AUDIO)
                     .request { allGranted, _, _ ->
                         if (allGranted) {
                             initVisualizer()
                         } else {
                             ToastUtils.show(this, R.string.record_permission_rational)
                         }
                     }
        }
        // 初始化ViewPager
        initViewPager()

        // 检查播放指导
        checkPlayGuide()

        // 设置返回
        back.setOnClickListener {
            onBackPressed()
        }
        backLayout.setOnClickListener {
            onBackPressed()
        }


        // Initial value used by the share buttons before any metadata has been observed.
        pepperWork = playCtrlViewModel.nowPlayingPepperWork
        // 设置点击
        share.setOnClickListener {
            pepperWork?.let {
                ShareDialogFragment.newInstance(it)
                    .show(supportFragmentManager, "share_modal_bottom_sheet")
            }
        }

        shareLayout.setOnClickListener {
            pepperWork?.let {
                ShareDialogFragment.newInstance(it)
                    .show(supportFragmentManager, "share_modal_bottom_sheet")
            }
        }

        // 观察当前播放歌曲的元数据
        playCtrlViewModel.nowPlayingMetadata.observe(this, Observer {
            // Metadata that arrives while paused or as null is ignored, so the pager does not move
            // then.
            if (it != null && playCtrlViewModel.currentPlaybackState) {
                pepperWork?.let {
                    LogUtils.d("PepperWork: $it")
                }
                // Reacts only to a change of work id, so repeated metadata for the same track
                // leaves the pager alone.
                if (lastWorkId != it.id.toLong()) {
                    pepperWork = playCtrlViewModel.nowPlayingPepperWork
                    // AUTO_SWITCH means the track changed outside the pager, so the pager must
                    // follow. Any other value means a swipe caused the change, the pager is
                    // already in place, and the flag is only reset to AUTO_SWITCH.
                    when (playerViewModel.currentViewPagerAction.value) {
                        CurrentViewPagerAction.AUTO_SWITCH ->
                            if (lastWorkId == -1L || abs(lastPosition - playCtrlViewModel.playlist.indexOf(
                                    pepperWork
                                )) > 1){
                                viewPager.setCurrentItem(
                                    playCtrlViewModel.playlist.indexOf(pepperWork),
                                    false
                                )
                            } else {
                                viewPager.setCurrentItem(
                                    playCtrlViewModel.playlist.indexOf(pepperWork)
                                )
                            }
                        else -> playerViewModel.setCurrentViewPagerAction(
                            CurrentViewPagerAction.AUTO_SWITCH
                        )
                    }
                    // Recorded after the pager is handled, so the next update with this id is
                    // skipped.
                    lastWorkId = it.id.toLong()
                }
            }
        })
        // -1 means there is nothing to remove; otherwise the item at that index is dropped from the
        // adapter.
        playerViewModel.refreshPlaylist.observe(this, Observer {
            if (it != null && it != -1) {
                adapter.notifyItemRemoved(it)
            }
        })
    }

    /**
     * Runs in onCreate before the refreshPlaylist observer, which uses the lateinit adapter, is
     * registered.
     */
    private fun initViewPager() {
        adapter = ViewPagerFragmentStateAdapter(this)
        viewPager.adapter = adapter
        // 预加载左右的fragment
        viewPager.offscreenPageLimit = 1
        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // 手动切换时：单曲循环下直接下一首，否则按滑动方向切换下一首或上一首
                if (playerViewModel.currentViewPagerAction.value == CurrentViewPagerAction.MANUAL_SWITCH) {
                    if (playCtrlViewModel.currentMode.value == PlayMode.REPEAT_ONE) {
                        playCtrlViewModel.skipToNext()
                    } else if (lastPosition != position){
                        // Forward swipe calls skipToNext and logs it. Backward swipe plays the
                        // item at the new page directly; for example, moving from page 4 to 3
                        // calls playMedia(playlist[3], playlist).
                        if (lastPosition < position) {
                            playCtrlViewModel.skipToNext()
                            FireBaseUtils.get().log(FireBaseEvent.NEXT_TRACK, playCtrlViewModel.nowPlayingPepperWork)
                        } else if (lastPosition > position) {
                            with (playCtrlViewModel){
                                playMedia(playlist[position], playlist)
                            }
                        }

                    }
                }
                // Updated for every selection, programmatic ones included, so the next comparison
                // starts from the page actually shown.
                lastPosition = position
                // 如果是暂停状态，设置为播放状态
                if (!playCtrlViewModel.currentPlaybackState) {
                    playCtrlViewModel.toggleCurrentPlaybackState()
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
                // A user swipe reports DRAGGING then SETTLING, giving MANUAL_SWITCH. An animated
                // setCurrentItem reports SETTLING with no drag, giving AUTO_SWITCH. IDLE is
                // ignored. onPageSelected reads the action, so the action has to be set before
                // that callback runs.
                when (state) {
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        scrollState.add(state)
                    }
                    ViewPager2.SCROLL_STATE_SETTLING -> {
                        if (scrollState.isEmpty()){
                            playerViewModel.setCurrentViewPagerAction(
                                CurrentViewPagerAction.AUTO_SWITCH
                            )
                        } else {
                            playerViewModel.setCurrentViewPagerAction(
                                CurrentViewPagerAction.MANUAL_SWITCH
                            )
                        }
                        // Cleared so the next gesture starts with no recorded drag.
                        scrollState.clear()
                    }
                }
            }
        })
    }

    /**
     * Session 0 attaches to the global output mix rather than one player. Only waveform capture is
     * requested (the true/false flags passed with the rate), at half the maximum capture rate.
     */
    private fun initVisualizer() {
        visualizer?.enabled = true
        visualizer = Visualizer(0)
        val range = Visualizer.getCaptureSizeRange()   //获取采样的大小
        val rate = Visualizer.getMaxCaptureRate() / 2   //获取采样率
        // Index 1 of the range is the largest supported capture size.
        visualizer?.captureSize = range[1]
        // 监听采样数据
        visualizer?.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
            override fun onFftDataCapture(
                visualizer: Visualizer?,
                fft: ByteArray?,
                samplingRate: Int
            ) {
            }

            // Waveforms are processed only while playing. When paused, audioBytes keeps its last
            // value.
            override fun onWaveFormDataCapture(
                visualizer: Visualizer?,
                waveform: ByteArray?,
                samplingRate: Int
            ) {
                waveform?.let {
                    if (playCtrlViewModel.currentPlaybackState) {
                        calculateVisualData(waveform)
                    }
                }
                waveform?.let {
                    if (playCtrlViewModel.currentPlaybackState) {
                        calculateVisualData(waveform)
                    }
                }
            }

        }, rate, true, false)
        visualizer?.enabled = true
    }

    /**
     * Builds a rationale dialog whose positive button retries initVisualizer and catches
     * IllegalStateException, logging its stack trace.
     */
    private fun showPermissionDialog() {
        MaterialAlertDialogBuilder(this)
                .setTitle("提示")
                .setMessage("请授予录音权限，以便可视化效果的正常显示")
                .setPositiveButton("好的") { dialog, _ ->
                    try {
                        initVisualizer()
                    } catch (e: IllegalStateException){
                        e.printStackTrace()
                    }
                }
                .show()
                .show()
    }

    /**
     * The Visualizer is released before leaving either way. On a cold start, MainActivity opens
     * with a cleared stack so back lands in the app instead of exiting.
     */
    override fun onBackPressed() {
        // 释放可视化
        releaseVisualizer()
        LogUtils.d("冷启动 退出：$coldStart")
        if (coldStart){
            startActivity(MainActivity.newClearStackIntent(this))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Also covers exits that skip onBackPressed. After an earlier release the field is null, so
     * this call then does nothing.
     */
    override fun onDestroy() {
        LogUtils.d("onDestroy releaseVisualizer")
        releaseVisualizer()
        super.onDestroy()
    }


    /**
     * Disables capture before releasing, then nulls the field so later calls are no-ops.
     */
    private fun releaseVisualizer() {
        visualizer?.enabled = false
        visualizer?.release()
        visualizer = null
    }

    /**
     * Writes the absolute value of each of the first 256 samples into a fixed 256-byte array. With
     * a 1024-byte capture, only bytes 0..255 are used. With 100 samples, slots 100..255 stay 0. An
     * empty input produces the range 0..-1, so the array is all zeros. A sample of -37 becomes 37.
     */
    private fun calculateVisualData(bytes: ByteArray){
        val result = ByteArray(256)
        var power: Int
        for (i in 0..bytes.size.coerceAtMost(256).minus(1)) {
            power = abs(bytes[i].toInt())
            result[i] = power.toByte()
        }
        playerViewModel.audioBytes.value = result
    }

    /**
     * The guide is shown on each launch until the user dismisses it once by tapping either the
     * overlay or the close button. Both paths store the same flag.
     */
    private fun checkPlayGuide() {
        if (!SharedPrefsUtils.getBoolean("play_guide", false, this)) {
            // 显示引导
            playerGuide.visibility = View.VISIBLE
            // 设置点击，点击后隐藏
            playerGuide.setOnClickListener {
                SharedPrefsUtils.putBoolean("play_guide", true, this)
                playerGuide.visibility = View.GONE
            }
            // 设置关闭，点击后隐藏
            closeGuide.setOnClickListener {
                SharedPrefsUtils.putBoolean("play_guide", true, this)
                playerGuide.visibility = View.GONE
            }
        }
    }
}

private const val RECORD_AUDIO_REQUEST_CODE = 1

private const val SHARE_BOTTOM_SHEET = "share_bottom_sheet"
/**
 * Public at file level, so unlike the two private constants above it is visible outside this file.
 */
const val MORE_ACTION_SIMPLE = "more_action_simple"
