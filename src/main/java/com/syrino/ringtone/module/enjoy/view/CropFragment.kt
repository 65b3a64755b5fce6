/*
 * Shows one audio file in a bottom sheet so the user can choose a sub-range, preview it and cut it
 * out. seekBarLeftProgress and seekBarRightProgress hold the chosen bounds, in the units of
 * uploadMediaFile.duration. The range bar drag, the four 500-step buttons, the playback observers
 * and the crop button all read or write these two fields. Each change also moves the marker views
 * by a pixels-per-unit rate and repaints the waveform highlight. The crop button cuts the range
 * with FFmpeg, scans and loads the new file, copies the original's metadata onto it and passes it
 * to the activity-scoped PublishViewModel.
 */
package com.syrino.ringtone.module.enjoy.view

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.MediaUtils
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.enjoy.viewmodel.PublishViewModel
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.ScreenUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils
import com.syrino.ringtone.widget.AudioVisualizer
import java.io.File
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val PCM_DATA = "pcm_data"
private const val CROP_FILE = "crop_file"

class CropFragment : BottomSheetDialogFragment() {
    private var uploadMediaFile: UploadMediaFile? = null
    private var mBehavior: BottomSheetBehavior<*>? = null
    private var screenWidth = 0
    /**
     * Pixels per duration unit along the range bar. Every bound and play position is multiplied by
     * it to get a translationX or a highlight edge.
     */
    private var seekBarDurationRate = 0f
    /**
     * Pixels per duration unit across the full screen width. Here it is only logged.
     */
    private var distanceDurationRate = 0f
    /**
     * Waveform samples from the PcmEntity argument. When null, refreshVisualizer leaves the
     * waveform view untouched.
     */
    private var visualizeData: List<Int>? = null
    /**
     * Mirrors the last playItemEvent value. It gates the current-time label, and whether a start
     * drag restarts playback at the new start.
     */
    private var isPlaying = false
    /**
     * Start bound. It begins at 0, and the reduce button never takes it below 0.
     */
    private var seekBarLeftProgress = 0L
    /**
     * End bound. initSeekBar replaces the initial 100 with the file duration, and the add button
     * never takes it past that duration.
     */
    private var seekBarRightProgress = 100L
    /**
     * Where the play button resumes. The position observer overwrites it with each nonzero
     * reported position.
     */
    private var playPosition = 0L
    /**
     * Tenths digit shown by startTrimming and endTrimming. startDecimal is read from the stored
     * start; each 500-unit end step flips endDecimal between 0 and 5, so it follows the number
     * of steps taken, not the stored progress.
     */
    private var startDecimal = 0//十分位，负责更新UI
    private var endDecimal = 0

    /**
     * Created on first use, after the fragment is attached, because requireActivity throws before
     * that.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModelWithUpdateInterval(requireActivity() as AppCompatActivity, 1)
    }

    /**
     * Scoped to the activity, so it is the same instance the hosting activity gets from
     * viewModels(). This shared instance is how the crop result leaves the sheet.
     */
    private val publishViewModel: PublishViewModel by activityViewModels()
    /**
     * Fragment-scoped. It is used only to load the cropped file as an UploadMediaFile.
     */
    private val pickFileViewModel: PickFileViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_crop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments come from newInstance. uploadMediaFile must be present, because the lines
        // below dereference it with !!.
        arguments?.let {
            uploadMediaFile = it.getParcelable(KEY_UPLOAD_MEDIA_FILE) as UploadMediaFile?
            val pcmEntity: PcmEntity? = it.getParcelable(KEY_PCM_DATA)
            visualizeData = pcmEntity?.data
        }

        screenWidth = ScreenUtils.getScreenWidth(requireContext())
        // Example: a 1080 px screen and a duration of 180000 give 0.006.
        distanceDurationRate = screenWidth.toFloat() / uploadMediaFile!!.duration

        // The range bar is inset by PxUtils.dip2px(7f) on each side. If that is 21 px on a 1080 px
        // screen, the bar is 1038 px wide, and a duration of 180000 gives about 0.00577 px per
        // unit.
        val rangeSeekBarWidth = (screenWidth - PxUtils.dip2px(requireContext(), 7f) * 2).toFloat()
        seekBarDurationRate = rangeSeekBarWidth / uploadMediaFile!!.duration

        LogUtils.d("distanceDurationRate: $distanceDurationRate")
        LogUtils.d("seekBarDurationRate: $seekBarDurationRate")

        // Sets both bounds to the whole file before any listener can read them.
        initSeekBar()
        addListener()

        playCtrlViewModel.playItemEvent.observe(this, { playItemEvent ->
            isPlaying = playItemEvent.peekContent()
            if (isPlaying) {
                requireView().findViewById<AppCompatImageView>(R.id.playPause).setBackgroundResource(R.drawable.ic_pause_circle_filled_black_30dp)
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.playPause).setBackgroundResource(R.drawable.ic_play_circle_filled_black_30dp)
            }
        })

        playCtrlViewModel.mediaPosition.observe(this, { mediaPosition ->
            if (mediaPosition != 0L) {
                if (isPlaying) {
                    requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), mediaPosition)
                }

                // Reaching the end bound stops playback, and the playing line stays where it was
                // last drawn.
                if (mediaPosition >= seekBarRightProgress) {
                    playCtrlViewModel.stop()
                    playPosition = seekBarLeftProgress
                } else {
                    requireView().findViewById<View>(R.id.playingLine).translationX = mediaPosition * seekBarDurationRate
                }

                // This line runs in both branches. After a stop it leaves playPosition at or past
                // the end bound, so the next tap on the play button restarts from the start bound.
                playPosition = mediaPosition
            }
        })

        refreshVisualizer()
    }

    private fun refreshVisualizer() {
        // Sets the margin and the data, then sizes the container to the width the visualizer
        // computes for that many samples, so the waveform spans it.
        if (visualizeData != null) {
            requireView().findViewById<AudioVisualizer>(R.id.waveView).setMargin(PxUtils.dip2px(requireContext(), 7f))
            requireView().findViewById<AudioVisualizer>(R.id.waveView).setData(visualizeData!!)
            val layoutParams = FrameLayout.LayoutParams(
                requireView().findViewById<AudioVisualizer>(R.id.waveView).calculateViewWidth(visualizeData!!.size),
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            requireView().findViewById<LinearLayout>(R.id.waveContainer).layoutParams = layoutParams
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops only when something is playing, so closing the sheet ends a running preview.
        if (playCtrlViewModel.currentPlaybackState) {
            playCtrlViewModel.stop()
        }
    }

    private fun initSeekBar() {
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setEnableThumbOverlap(true)
        // Both thumbs start at the ends of the file: the range and the progress are both 0 to
        // duration.
        seekBarLeftProgress = 0
        seekBarRightProgress = uploadMediaFile!!.duration.toLong()
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setRange(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
        requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress)
        requireView().findViewById<TextView>(R.id.totalDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, true)
        requireView().findViewById<TextView>(R.id.croppedDuration).text = resources.getString(R.string.cropped_duration, (NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress - seekBarLeftProgress, false)))
        requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress, false)
        requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, false)
        // startTrimming shows a tenths digit, passed as 0 here. endTrimming starts without one.
        requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarLeftProgress, 0)
        requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, false)
    }

    private fun addListener() {
        //关闭
        requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        //播放/暂停
        requireView().findViewById<AppCompatImageView>(R.id.playPause).setOnClickListener {
            // If the last position is at or past the end bound, playback restarts from the start
            // bound; otherwise it resumes at playPosition. Both calls pass the current end bound
            // as the last argument.
            if (playPosition >= seekBarRightProgress) {
                playCtrlViewModel.playUriWithPos(uploadMediaFile!!.uri, true, seekBarLeftProgress.toInt(), seekBarRightProgress.toInt())
            } else {
                playCtrlViewModel.playUriWithPos(uploadMediaFile!!.uri, true, playPosition.toInt(), seekBarRightProgress.toInt())
            }
        }
        //范围选择器
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setOnRangeChangedListener(object : OnRangeChangedListener {
            //-1:未选择（默认），1：选择左边，2：选择右边
            private var dragLeftOrRight = -1
            // Records which thumb is being dragged, so that onRangeChanged stores only that side's
            // bound.
            override fun onStartTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {
                if (isLeft) {
                    dragLeftOrRight = 1
                } else {
                    dragLeftOrRight = 2
                }
            }

            override fun onRangeChanged(seekBar: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // These two labels update for either thumb. While dragging, currentDuration shows
                // the start value.
                requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), leftValue.toLong(), false)
                requireView().findViewById<TextView>(R.id.croppedDuration).text = resources.getString(R.string.cropped_duration, (NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), (rightValue - leftValue).toLong(), false)))
                if (dragLeftOrRight == 1) {//选择左边
                    // roundToLong stores the nearest whole value, while the labels use toLong,
                    // which truncates. For example, 1234.6 is stored as 1235 but shown from 1234.
                    seekBarLeftProgress = leftValue.roundToLong()
                    requireView().findViewById<View>(R.id.rangeStartLine).translationX = leftValue * seekBarDurationRate
                    requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), leftValue.toLong(), false)
                    requireView().findViewById<TextView>(R.id.rangeStart).translationX = leftValue * seekBarDurationRate
                    requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), leftValue.toLong(), 0)
                    LogUtils.d("拖动左边：" + leftValue + " " + leftValue * seekBarDurationRate)
                } else if (dragLeftOrRight == 2) {//选择右边
                    seekBarRightProgress = rightValue.roundToLong()
                    // The end markers are offset left from the right edge by the distance to the
                    // file end. With a duration of 180000, an end of 150000 and a rate of 0.00577,
                    // that is about -173 px.
                    requireView().findViewById<View>(R.id.rangeEndLine).translationX = -(uploadMediaFile!!.duration - rightValue) * seekBarDurationRate
                    requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), rightValue.toLong(), false)
                    requireView().findViewById<TextView>(R.id.rangeEnd).translationX = -(uploadMediaFile!!.duration - rightValue) * seekBarDurationRate
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), rightValue.toLong(), 0)
                    LogUtils.d("拖动右边：" + rightValue + " " + rightValue * seekBarDurationRate)
                }
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                // After a start drag, playback jumps to the new start if it was running. After an
                // end drag, only playPosition moves back to the start.
                if (isLeft) {
                    playPosition = seekBarLeftProgress
                    if (isPlaying) {
                        playCtrlViewModel.playUriWithPos(uploadMediaFile!!.uri, false, playPosition.toInt(), seekBarRightProgress.toInt())
                    }
                } else {
                    playPosition = seekBarLeftProgress
                }
                // The highlight spans the two bounds in pixels, using the same rate as the
                // markers.
                requireView().findViewById<AudioVisualizer>(R.id.waveView)
                    .refreshHighlightUI(seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate)
                // Reset so that any onRangeChanged call outside a drag stores no bound.
                dragLeftOrRight = -1
            }

        })
        //startReduce
        requireView().findViewById<AppCompatImageView>(R.id.startReduce).setOnClickListener {
            // Steps only if the start stays at or above 0. From a start of 300, nothing changes.
            if (seekBarLeftProgress - 500 >= 0) {
                seekBarLeftProgress -= 500
                requireView().findViewById<View>(R.id.rangeStartLine).translationX = seekBarLeftProgress * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress, false)
                requireView().findViewById<TextView>(R.id.rangeStart).translationX = seekBarLeftProgress * seekBarDurationRate
                // The tenths digit of the stored start: 2500 gives 500 / 100 = 5, and 2000 gives
                // 0.
                startDecimal = ((seekBarLeftProgress % 1000) / 100).toInt()
                requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarLeftProgress, startDecimal)

                // Pushes the new bounds into the range bar so its thumbs match what the buttons
                // set.
                requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
            }
            // Runs even when the step was refused, repainting the same highlight.
            requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate)
        }
        //startAdd
        requireView().findViewById<AppCompatImageView>(R.id.startAdd).setOnClickListener {
            // Caps the start at the end bound.
            if (seekBarLeftProgress + 500 <= seekBarRightProgress) {
                seekBarLeftProgress += 500
                requireView().findViewById<View>(R.id.rangeStartLine).translationX = seekBarLeftProgress * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress, false)
                requireView().findViewById<TextView>(R.id.rangeStart).translationX = seekBarLeftProgress * seekBarDurationRate
                startDecimal = ((seekBarLeftProgress % 1000) / 100).toInt()
                requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarLeftProgress, startDecimal)

                requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
            }
            requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate)
        }

        //endReduce
        requireView().findViewById<AppCompatImageView>(R.id.endReduce).setOnClickListener {
            // Keeps the end at or above the start bound.
            if (seekBarRightProgress - 500 >= seekBarLeftProgress) {
                // Needs 500 of room above the start, so the start and end can meet but never
                // cross.
                seekBarRightProgress -= 500
                requireView().findViewById<View>(R.id.rangeEndLine).translationX = -(uploadMediaFile!!.duration - seekBarRightProgress) * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeEnd).translationX = -(uploadMediaFile!!.duration - seekBarRightProgress) * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, false)
                if (endDecimal == 0) {
                    endDecimal = 5
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarRightProgress, endDecimal)
                } else {
                    endDecimal = 0
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarRightProgress, endDecimal)
                }
                requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
            }
            requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate)
        }

        //endAdd
        requireView().findViewById<AppCompatImageView>(R.id.endAdd).setOnClickListener {
            // Caps the end at the file duration.
            if (seekBarRightProgress + 500 <= uploadMediaFile!!.duration) {
                seekBarRightProgress += 500
                requireView().findViewById<View>(R.id.rangeEndLine).translationX = -(uploadMediaFile!!.duration - seekBarRightProgress) * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeEnd).translationX = -(uploadMediaFile!!.duration - seekBarRightProgress) * seekBarDurationRate
                requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, false)
                if (endDecimal == 0) {
                    endDecimal = 5
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarRightProgress, endDecimal)
                } else {
                    endDecimal = 0
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarRightProgress, endDecimal)
                }
                requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
            }
            requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate)
        }

        //裁剪
        requireView().findViewById<AppCompatButton>(R.id.cropAudio).setOnClickListener {
            // The output folder is Music/<app_name> under external storage. mkdirs just returns
            // false when the folder already exists.
            val rootDir = Environment.getExternalStorageDirectory().absolutePath + File.separator + Environment.DIRECTORY_MUSIC + File.separator + requireContext().resources.getString(R.string.app_name)
            val cropRootDir = File(rootDir)
            cropRootDir.mkdirs()

            // If the uri has no file path, the tap does nothing.
            val realPath = FileUtils.getRealPathFromURI(uploadMediaFile!!.uri, requireContext())
            if (realPath != null) {
                // The timestamp in the name keeps each crop in its own file.
                val fileName = "crop" + StringUtils.getTimeStamp() + ".mp3"
                val cropAudioFile = File(cropRootDir, fileName)
                val originAudioFile = File(realPath)
                // The bounds are read at tap time. Updates are observed on viewLifecycleOwner, so
                // they stop once the sheet's view is destroyed.
                FFmpegUtils.cropAudioBetween(requireContext(), originAudioFile.canonicalPath, cropAudioFile.canonicalPath, seekBarLeftProgress.toInt(), seekBarRightProgress.toInt()).observe(this@CropFragment.viewLifecycleOwner, { resource ->
                    when (resource.status) {
                        Status.SUCCESS -> {
                            ToastUtils.show(requireContext(), resources.getString(R.string.crop_success))
                            lifecycleScope.launch(Dispatchers.Main) {
                                // Returns the media uri of the new file. If it is null, nothing
                                // further happens and the sheet stays open.
                                val uri = MediaUtils.scanFileUri(requireContext(), cropAudioFile.canonicalPath)
                                if (null != uri) {
                                    pickFileViewModel.getAudioFile(uri, requireContext()).observe(viewLifecycleOwner) { res ->
                                        when (res.status) {
                                            Status.SUCCESS -> {
                                                // The loaded file keeps what getAudioFile read from
                                                // the new file, but takes the original's name,
                                                // author, cover, style, tags and type.
                                                res.data?.let { data ->
                                                    uploadMediaFile?.let { file ->
                                                        data.name = file.name
                                                        data.author = file.author
                                                        data.coverUri = file.coverUri
                                                        data.style = file.style
                                                        data.tags = file.tags
                                                        data.type = file.type
                                                    }
                                                    // Passes the result to the shared PublishViewModel.
                                                    // The sheet closes even when the data was null.
                                                    publishViewModel.updateCropResult(data)
                                                }
                                                dismiss()
                                            }
                                            Status.ERROR -> {
                                                // A load failure keeps the sheet open. A failure of
                                                // the crop itself shows its message and closes it.
                                                Toast.makeText(requireContext(), res.msg, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Status.ERROR -> {
                            Toast.makeText(requireContext(), resource.msg, Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                        else -> {
                        }
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Posted so the sheet is laid out before its height is read. Setting the peek height to
        // the content height makes the sheet open fully.
        view?.post {
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior
            mBehavior = behavior as BottomSheetBehavior<*>?
            if (mBehavior != null) {
                mBehavior!!.setPeekHeight(requireView().height)
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }

    companion object {
        private const val KEY_UPLOAD_MEDIA_FILE = "crop_file"
        private const val KEY_PCM_DATA = "pcm_data"

        /**
         * Both arguments are parcelled under the keys that onViewCreated reads.
         */
        fun newInstance(file: UploadMediaFile, entity: PcmEntity): CropFragment {
            val cropFragment = CropFragment()

            val args = Bundle()
            args.putParcelable(KEY_UPLOAD_MEDIA_FILE, file)
            args.putParcelable(KEY_PCM_DATA, entity)

            cropFragment.arguments = args
            return cropFragment
        }
    }
}
