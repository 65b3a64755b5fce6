/*
 * Lets the user lay a downloaded filter track and beat loop under an extracted vocal, trim the
 * vocal to a range, then preview and publish the mix. onViewCreated reads the arguments and shared
 * view-model data, and loadFilter then fetches filter metadata and either downloads the beat and
 * filter files or reuses local copies. Two LiveData flags, one per download, gate startPitchShift.
 * It speeds the vocal toward the filter's tempo and pitches the filter toward the vocal's key as
 * two parallel branches. Two more flags gate mixVocalAndFilter, which runs an FFmpeg chain and
 * passes the result to refreshUploadMediaFile. Every trim edit, by drag or by beat-step button,
 * reruns loadFilter, so the whole chain starts over.
 */
package com.syrino.ringtone.module.filter.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.filter.FilterResult
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.model.filter.VocalResult
import com.syrino.ringtone.module.enjoy.SoundTouch
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.filter.adapter.FilterAdapter
import com.syrino.ringtone.module.filter.viewmodel.FilterViewModel
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.Event
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.utils.ScreenUtils
import com.syrino.ringtone.widget.AudioVisualizer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddFilterFragment: Fragment(R.layout.fragment_add_filter) {

    /** View Models for Logic **/
    private val playCtrlViewModel by lazy {
        // Created lazily on first use, because requireActivity is only valid once the fragment is
        // attached.
        InjectorUtils.injectPlayCtrlViewModelWithUpdateInterval(requireActivity() as AppCompatActivity, 1)}
    /**
     * Both view models are activity-scoped, so pcmData, filterList and vocalResult filled in by
     * earlier screens of the same activity are visible here.
     */
    internal val pickFileViewModel: PickFileViewModel by activityViewModels()
    private val filterViewModel: FilterViewModel by activityViewModels()

    /**
     * Sharp and flat spellings share positions, so index i means the same pitch class in both
     * lists (C# and Db are both 1), and key offsets can be computed with either list.
     */
    private val keyRoots = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val flatKeyRoots = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
    /**
     * These four flags are completion signals rather than state. Each pair is checked by two
     * observers, and whichever finishes second triggers the next stage and clears both flags.
     */
    private val vocalShifted = MutableLiveData<Boolean>()
    internal val filterPitched = MutableLiveData<Boolean>()
    private val filterBeatsDownloaded = MutableLiveData<Boolean>()
    private val filterDownloaded = MutableLiveData<Boolean>()

    /**
     * The source media the user picked. Its duration, in milliseconds, defines the seek bar range
     * and all pixel-per-millisecond rates below.
     */
    internal var uploadMediaFile: UploadMediaFile? = null
    private var beatsCacheDirectory: String? = null
    private var filterCacheDirectory: String? = null
    private var vocalCacheDirectory: String? = null
    lateinit var dialog: AlertDialog // 加载弹窗
    private var visualizeData: List<Int>? = null // 音频波形数据
    private var filterList: List<MYFilter>? = null // 总滤镜列表
    private var filterResult: FilterResult? = null // 详细滤镜数据
    /**
     * Bar-start times in seconds on the original, unshifted vocal timeline, rebuilt by
     * calculateDownbeats before each mix.
     */
    private var downbeats: ArrayList<Float> = ArrayList()
    private var filterStyle: String? = null
    private var screenWidth: Int = 0
    /**
     * The untouched vocal path from the arguments. vocalFilePath is overwritten with shifted and
     * cropped copies, so every new shift starts again from this path.
     */
    private var originVocalFilePath: String? = null

    var filterName: String? = null
    var vocalFilePath: String? = null
    private var beatsFilePath: String? = null
    var filterFilePath: String? = null
    var filterPitch: Float = 0F
    var vocalTempo: Float = 1F

    /**
     * A human-readable trace of one pipeline run. loadFilter replaces it, and later stages append
     * tempo, key, downbeat and silence figures.
     */
    private var mainLog = StringBuffer()
    private var lastCheckedPosition = -1 // 上一个被点击的position

    /**
     * Each cache maps a remote path, or a local path, to a local result so repeated loads skip
     * work. The lookups below scan the whole list and keep the last match.
     */
    private var cacheBeatPathList: MutableList<Pair<String, String>> = mutableListOf()
    var cacheFilterPathList: MutableList<Pair<String, String>> = mutableListOf()
    /**
     * Pairs of a shifted vocal file path and the tempo rate used. startPitchShift only reuses an
     * entry whose path contains the uploaded file name and whose rate compares exactly equal.
     */
    var cacheVocalShiftPathList: MutableList<Pair<String, Float>> = mutableListOf()
    var cacheFilterPitchPathList: MutableList<Pair<String, Float>> = mutableListOf()

    /** 变调相关参数 **/
    private var originVocalDuration: Double = 0.0
    /**
     * The BPM used to place downbeats. It is taken from vocalResult right before
     * calculateDownbeats runs.
     */
    private var vocalShiftBpm: Double = 0.0 // 用于确定重拍点
    /**
     * The crop bounds, in seconds. They are derived from the millisecond seek bar progress and
     * then divided in place by vocalTempo during cropping, so they are re-derived from the seek
     * bar after each mix.
     */
    private var cropStartPosition: Float = 0F
    private var cropEndPosition: Float = 0F
    /**
     * The seconds of silence placed before each filter loop repetition so its bar start lines up
     * with a vocal downbeat. It is computed by calculateSilenceSeconds.
     */
    private var silenceSeconds: Float = 0F

    /**
     * Pixels per millisecond across the full screen width, used for logging only.
     */
    private var distanceDurationRate: Float = 0F // 滑块位置 - 毫秒
    /**
     * Pixels per millisecond along the seek bar track, which is the screen width minus 7dp of
     * margin on each side. Multiplying a millisecond position by it gives a translationX.
     */
    private var seekBarDurationRate: Float = 0F // seekBar位置 - 毫秒
    private var isPlaying: Boolean = false // 是否正在播放
    /**
     * The playback offset in the mixed output, in milliseconds. It resumes playback from there and
     * is zeroed whenever the range changes or playback reaches the end.
     */
    private var playPosition: Long = 0

    /**
     * The trim range in milliseconds of the source media. The defaults are overwritten from the
     * chorus bounds in onViewCreated.
     */
    private var seekBarLeftProgress: Long = 0
    private var seekBarRightProgress: Long = 100
    /**
     * Which thumb is being dragged: 1 is left, 2 is right, and -1 means no drag is in progress.
     */
    private var dragLeftOrRight = -1

    lateinit var adapter: FilterAdapter

    var outputMediaFile: UploadMediaFile? = null
    var finalOutputPath: String? = null
    /**
     * The analysis of the vocal, taken from FilterViewModel. Its key, bpm, beatsStart and chorus
     * bounds drive every tempo, key and crop decision below.
     */
    var vocalResult: VocalResult? = null

    var isFirstLoad: Boolean = true

    // 返回上页滤镜列表
    private val titleClickListener = View.OnClickListener { Navigation.findNavController(it).navigateUp() }

    // 返回主页
    private val backClickListener = View.OnClickListener { requireActivity().finish() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Creates three cache subfolders under the app cache dir. mkdirs returns false without
        // failing when a folder already exists.
        filterCacheDirectory = requireContext().cacheDir.toString() + "/filter_cache"
        File(filterCacheDirectory).mkdirs()

        beatsCacheDirectory = requireContext().cacheDir.toString() + "/beats_cache"
        File(beatsCacheDirectory).mkdirs()

        vocalCacheDirectory = requireContext().cacheDir.toString() + "/vocal_cache"
        File(vocalCacheDirectory).mkdirs()

        arguments?.let {
            uploadMediaFile = it.getParcelable("selectedUploadMediaFile")
            vocalFilePath = it.getString("vocalPath")
            // Kept apart from vocalFilePath, which later gets replaced by processed copies.
            originVocalFilePath = vocalFilePath
            // 获取VocalResult
            vocalResult = filterViewModel.vocalResult

            filterStyle = it.getString("filterStyle")
            filterName = it.getString("filterName")
        }
        // The waveform samples come from the shared pcmData. When that value is null,
        // visualizeData stays null and refreshVisualizer draws nothing.
        visualizeData = (filterViewModel.pcmData.value as PcmEntity?)?.data

        filterList = filterViewModel.filterList.value
        screenWidth = ScreenUtils.getScreenWidth(requireContext())
        // Example: a 1080 px wide screen and a 30000 ms file give 0.036 px per ms. The !! means
        // this screen cannot open without a selected file.
        distanceDurationRate = screenWidth.toFloat() / uploadMediaFile!!.duration // v/ms
        // With 7dp equal to 21 px at density 3, this gives (1080 - 42) / 30000, about 0.0346 px
        // per ms of track.
        seekBarDurationRate = (screenWidth - PxUtils.dip2px(requireContext(), 7F) * 2).toFloat() / uploadMediaFile!!.duration
        // 1ms对应 seekBarDurationRate px
        LogUtils.d("distanceDurationRate: $distanceDurationRate")
        LogUtils.d("seekBarDurationRate: $seekBarDurationRate")

        // The chorus bounds are in seconds. They seed both the crop range here and the millisecond
        // seek bar progress below; for example, a chorusStart of 12.5 becomes 12500 ms.
        cropStartPosition = vocalResult!!.chorusStart.toFloat()
        cropEndPosition = vocalResult!!.chorusEnd.toFloat()
        LogUtils.d("Init LastPosition: $cropStartPosition $cropEndPosition")
        mainLog.append("Chorus Position $cropStartPosition $cropEndPosition")
        seekBarLeftProgress = (vocalResult!!.chorusStart * 1000).toLong()
        seekBarRightProgress = (vocalResult!!.chorusEnd * 1000).toLong()
        // Shows the length of the initial selection, for example 22500 - 12500 = 10000 ms rendered
        // as minutes and seconds.
        requireView().findViewById<TextView>(R.id.croppedDuration).text =
            resources.getString(R.string.cropped_duration,
            NowPlayingMetadata.timestampToMSSWithDefaultZero(
                requireContext(),
                seekBarRightProgress - seekBarLeftProgress,
                false
            )
        )

        // Runs asynchronously; cropShiftedVocalAndCalculateDownbeats reads it again while it is 0.0.
        CoroutineScope(Dispatchers.Main).launch {
            originVocalDuration = getMediaDuration(originVocalFilePath!!).toDouble()
        }

        // Logs the chosen filter style and name to Firebase analytics once per screen creation.
        FireBaseUtils.get().log(FireBaseEvent.CHOOSE_FILTER, bundleOf(
            "FILTER_STYLE" to filterStyle,
            "FILTER_NAME" to filterName
        ))

        // Starts the first pipeline run, which also creates the lateinit loading dialog that every
        // later failure path dismisses. The other setup calls then build the seek bar, listeners,
        // filter list and waveform.
        loadFilter(filterStyle!!, filterName!!)
        initSeekBar()
        addListener()
        initRecyclerView()
        refreshVisualizer()

        // 滤镜页面播放控件
        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner, object : Observer<Event<Boolean>> {
            override fun onChanged(event: Event<Boolean>) {
                // peekContent reads the Event without consuming it, so this observer sees the
                // value even if another observer also handles it.
                isPlaying = event.peekContent()
                if (isPlaying) {
                    requireView().findViewById<AppCompatImageView>(R.id.playPause).setBackgroundResource(R.drawable.ic_pause_circle_filled_black_30dp)
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.playPause).setBackgroundResource(R.drawable.ic_play_circle_filled_black_30dp)
                }
            }
        })

        // 媒体播放状态 - 滤镜播放时间监听
        playCtrlViewModel.mediaPosition.observe(viewLifecycleOwner, object : Observer<Long?> {
            override fun onChanged(it: Long?) {
                if (it != null) {
                    // Position 0 is ignored so the time label and play line keep their last value
                    // instead of jumping back to zero.
                    if (it == 0L) return // 歌曲播放完毕，停止自动清零
                    outputMediaFile?.let { mediaFile ->
                        if (isPlaying) { // 播放时才更新时间显示
                            // The output file's playback position is mapped proportionally onto
                            // the trimmed range. With left 10000, right 20000, position 2500 of a
                            // 5000 ms output, this shows 10000 + 10000 * 2500 / 5000 = 15000 ms.
                            requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(),
                                (seekBarLeftProgress + ((seekBarRightProgress - seekBarLeftProgress) * it.toFloat()) / mediaFile.duration).toLong()
                            )
                        }
                        // At or past the end of the mix, playback stops and playPosition resets,
                        // so the next tap on play starts from the beginning.
                        if (it >= mediaFile.duration) {
                            playCtrlViewModel.stop()
                            playPosition = 0L
                        } else {
                            // 移动媒体播放线
                            requireView().findViewById<View>(R.id.playingLine).translationX = (seekBarLeftProgress + ((seekBarRightProgress - seekBarLeftProgress) * it.toFloat()) / mediaFile.duration) * seekBarDurationRate
                            playPosition = it
                        }
                    }
                }
            }
        })

        // 人声变速状态监听
        vocalShifted.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                if (it) {
                    // Both flags are cleared before mixing. Setting them false re-notifies the
                    // observers with false, which they ignore. Without the reset, a leftover true
                    // would let the first branch of the next run start a mix on its own.
                    if (filterPitched.value == true) {
                        vocalShifted.value = false // 清空观察者状态
                        filterPitched.value = false
                        // 合并音频
                        mixVocalAndFilter()
                        playPosition = 0L
                        // Moves the play line and time label back to the start of the range for
                        // the new mix.
                        requireView().findViewById<View>(R.id.playingLine).translationX = seekBarLeftProgress * seekBarDurationRate
                        requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress)
                        // This restores the crop bounds in seconds, because
                        // cropShiftedVocalAndCalculateDownbeats divided them by the tempo.
                        cropStartPosition = seekBarLeftProgress / 1000F // 更新裁剪位置。单位：S
                        cropEndPosition = seekBarRightProgress / 1000F // 更新裁剪位置。单位：S
                    } else {
                        LogUtils.d("人声变速完成，但滤镜变调还在进行")
                        LogUtils.d("vocalPitched: $it $vocalFilePath")
                    }
                }
            }
        })

        // 滤镜变调状态监听
        filterPitched.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                if (it) {
                    // This mirrors the vocalShifted observer. Whichever of the two branches
                    // completes second starts mixVocalAndFilter.
                    if (vocalShifted.value == true) {
                        filterPitched.value = false // 清空观察者状态
                        vocalShifted.value = false
                        // 合并音频
                        mixVocalAndFilter()
                        playPosition = 0L
                        requireView().findViewById<View>(R.id.playingLine).translationX = seekBarLeftProgress * seekBarDurationRate
                        requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress)
                        cropStartPosition = seekBarLeftProgress / 1000F // 更新裁剪位置。单位：S
                        cropEndPosition = seekBarRightProgress / 1000F // 更新裁剪位置。单位：S
                    } else {
                        LogUtils.d("滤镜变调完成，但人声变速还在进行")
                        LogUtils.d("filterShifted: $it $filterFilePath")
                    }
                }
            }
        })

        // 节拍下载状态监听
        filterBeatsDownloaded.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    if (filterDownloaded.value == true) {
                        // Both downloads are present, either freshly fetched or reused from the
                        // cache, so the tempo and pitch branches can begin.
                        startPitchShift()
                    } else {
                        LogUtils.d("节拍下载完成，等待滤镜下载完成")
                    }
                }
            }
        })

        // 滤镜下载完成监听
        filterDownloaded.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    // This mirrors the beats observer. startPitchShift clears both flags at once,
                    // so one pair of completions starts it once.
                    if (filterBeatsDownloaded.value == true) {
                        startPitchShift()
                    } else {
                        LogUtils.d("滤镜下载完成，等待节拍下载完成")
                    }
                }
            }
        })
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = RecyclerView.HORIZONTAL

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also { recyclerView ->
            recyclerView.addItemDecoration(RecyclerViewUtils.getFilterDecoration(requireContext()))
        }
        adapter = FilterAdapter(
            filterItemListener = { name, position ->
                if (lastCheckedPosition != position) {
                    filterName = name
                    loadFilter(filterStyle!!, name)
                    // Redraws every item, so the adapter's checked state is shown on the new
                    // selection.
                    adapter.notifyDataSetChanged()
                    lastCheckedPosition = position
            }}
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Finds the index of the list entry whose enName matches the incoming filterName. The loop
        // keeps the last match, and the index stays 0 when there is no match or the list is null.
        var checkedPosition = 0
        filterList?.forEach {
            if (it.enName == filterName) {
                checkedPosition = filterList!!.indexOf(it)
            }
        }

        // lastCheckedPosition is seeded with the initial selection, so tapping the preselected
        // filter does not trigger a reload.
        adapter.setChecked(checkedPosition)
        lastCheckedPosition = checkedPosition
        adapter.submitList(filterList)
    }

    private fun initSeekBar() {
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setEnableThumbOverlap(true) //滑块交叉
        // The seek bar works directly in milliseconds of the source file, so its left and right
        // values can be stored as progress without conversion.
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setRange(0F, uploadMediaFile!!.duration.toFloat()) // 设置取值范围
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
        // Places the labels, lines and thumbs for the initial chorus range.
        resetPlayUI()
    }

    private fun refreshVisualizer() {
        visualizeData?.let {
            // AudioVisualizer滚动区域
            requireView().findViewById<AudioVisualizer>(R.id.waveView).apply {
                setMargin(PxUtils.dip2px(requireContext(), 7F))
                setData(it)
            }
            // The container is sized to the width the visualizer needs for this many samples, so
            // long waveforms get a wider, scrollable area.
            val layoutParams = FrameLayout.LayoutParams(
                requireView().findViewById<AudioVisualizer>(R.id.waveView).calculateViewWidth(visualizeData!!.size),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            requireView().findViewById<LinearLayout>(R.id.waveContainer).layoutParams = layoutParams
        }
    }

    private fun resetPlayUI() {
        // 裁剪起始位置时间显示
        cropStartPosition = seekBarLeftProgress / 1000F // 更新裁剪位置。单位：S
        cropEndPosition = seekBarRightProgress / 1000F // 更新裁剪位置。单位：S
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(seekBarLeftProgress.toFloat(), seekBarRightProgress.toFloat())
        requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress)
        // The total is always the full source duration, not the trimmed length.
        requireView().findViewById<TextView>(R.id.totalDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), uploadMediaFile!!.duration.toLong(), true)

        // 播放时间轴
        requireView().findViewById<View>(R.id.playingLine).translationX = seekBarLeftProgress * seekBarDurationRate // 通过计算seekBar和分割线的比例，得到实际位置

        // The start label and line sit at leftProgress times the rate. For example, 12500 ms ×
        // 0.0346 is about 432 px.
        requireView().findViewById<TextView>(R.id.rangeStart).translationX = seekBarLeftProgress * seekBarDurationRate//标题随线移动
        requireView().findViewById<View>(R.id.rangeStartLine).translationX = seekBarLeftProgress * seekBarDurationRate//线移动
        requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarLeftProgress, false) //初始化时间

        // The end marker is offset from the right edge, so the value is zero or negative: with
        // right equal to the full duration, it stays at 0; 5000 ms short of the end it moves about
        // -173 px.
        requireView().findViewById<TextView>(R.id.rangeEnd).translationX = (seekBarRightProgress - uploadMediaFile!!.duration) * seekBarDurationRate // 标题随线移动
        requireView().findViewById<View>(R.id.rangeEndLine).translationX = (seekBarRightProgress - uploadMediaFile!!.duration) * seekBarDurationRate // 线移动
        requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), seekBarRightProgress, false) // 初始化时间

        // 裁剪起始位置
        requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarLeftProgress)
        // 裁剪结束位置
        requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), seekBarRightProgress)
    }

    override fun onStart() {
        super.onStart()
        // 初始化重点
        view?.post(Runnable {
            requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(
                seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate
            )
        })
    }

    private fun addListener() {
        // 返回上页滤镜列表
        requireView().findViewById<TextView>(R.id.title).setOnClickListener(titleClickListener)

        // 返回主页
        requireView().findViewById<AppCompatImageButton>(R.id.back).setOnClickListener(backClickListener)

        // 开始或暂停播放
        requireView().findViewById<AppCompatImageView>(R.id.playPause).setOnClickListener {
            // Plays the mixed output from playPosition. outputMediaFile must already have been set
            // by a completed mix, because it is dereferenced with !!.
            playCtrlViewModel.playUriWithPos(outputMediaFile!!.uri, true, playPosition.toInt(), outputMediaFile!!.duration)
        }

        // 完成添加滤镜
        requireView().findViewById<AppCompatButton>(R.id.finishedFilter).setOnClickListener(finishedFilterClickListener(this))

        // 滤镜控制板
        requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // During any range change, the current time shows the left value and the cropped
                // length is recomputed, even when no thumb is being dragged.
                requireView().findViewById<TextView>(R.id.currentDuration).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), leftValue.toLong(), false)
                requireView().findViewById<TextView>(R.id.croppedDuration).text =
                    resources.getString(
                        R.string.cropped_duration,
                        NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), (rightValue - leftValue).toLong(), false)
                    )

                // Only the thumb named by dragLeftOrRight updates its stored progress and markers.
                // With -1, as outside a drag, only the two labels above change.
                if (dragLeftOrRight == 1) {
                    // Rounds to the nearest millisecond, so a value of 12499.6 is stored as 12500.
                    seekBarLeftProgress = leftValue.roundToLong() // 四舍五入
                    // 裁剪起始位置时间随着拖动变换
                    requireView().findViewById<View>(R.id.rangeStartLine).translationX = (leftValue * seekBarDurationRate) // 线随拖动移动

                    requireView().findViewById<TextView>(R.id.rangeStart).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), leftValue.toLong(), false)
                    requireView().findViewById<TextView>(R.id.rangeStart).translationX = (leftValue * seekBarDurationRate) // 标题随线移动
                    requireView().findViewById<TextView>(R.id.startTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), leftValue.toLong(), 0)
                    LogUtils.d("拖动左边：" + leftValue + " " + (leftValue * seekBarDurationRate))
                } else if (dragLeftOrRight == 2) {
                    seekBarRightProgress = rightValue.roundToLong() // 四舍五入
                    // 裁剪结束位置时间随着拖动变换
                    requireView().findViewById<View>(R.id.rangeEndLine).translationX = ((rightValue - uploadMediaFile!!.duration) * seekBarDurationRate) // 线随拖动移动
                    requireView().findViewById<TextView>(R.id.rangeEnd).text = NowPlayingMetadata.timestampToMSSWithDefaultZero(requireContext(), rightValue.toLong(), false)
                    requireView().findViewById<TextView>(R.id.rangeEnd).translationX = ((rightValue - uploadMediaFile!!.duration) * seekBarDurationRate) // 标题随线移动
                    requireView().findViewById<TextView>(R.id.endTrimming).text = NowPlayingMetadata.timestampToMSSWithDefaultZeroAndDecimal(requireContext(), rightValue.toLong(), 0)
                    LogUtils.d("拖动右边：" + rightValue + " " + uploadMediaFile!!.duration + " " + (rightValue * seekBarDurationRate))
                }
                LogUtils.d("进度：" + cropStartPosition + " " + cropEndPosition + " " + uploadMediaFile!!.duration + " " + leftValue + " " + rightValue)
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                // Any playback is stopped as a drag begins, because the current mix no longer
                // matches the range being edited.
                if (playCtrlViewModel.currentPlaybackState) {
                    playCtrlViewModel.stop()
                }
                dragLeftOrRight = if (isLeft) {
                    1
                } else {
                    2
                }
            }

            // Releasing a thumb resets playback, repaints the waveform highlight, turns the new
            // range into seconds and rebuilds the mix.
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                playPosition = 0L
                requireView().findViewById<AudioVisualizer>(R.id.waveView).refreshHighlightUI(
                    seekBarLeftProgress * seekBarDurationRate, seekBarRightProgress * seekBarDurationRate
                )
                dragLeftOrRight = -1
                cropStartPosition = seekBarLeftProgress / 1000F // 更新裁剪位置。单位：S
                cropEndPosition = seekBarRightProgress / 1000F // 更新裁剪位置。单位：S
                LogUtils.d("重新加载滤镜：" + cropStartPosition + " " + cropEndPosition)
                loadFilter(filterStyle!!, filterName!!)
            }
        })

        requireView().findViewById<AppCompatImageView>(R.id.startReduce).setOnClickListener {
            playPosition = 0L
            // 根据bpm计算一拍的长度(ms)
            val adjustmentMilliseconds = (60.0 / vocalResult!!.bpm * 1000)
            // The start moves back only if it is more than one beat past zero. At 400 ms with 500
            // ms beats, the tap is ignored.
            if (seekBarLeftProgress > adjustmentMilliseconds.toLong()) {
                seekBarLeftProgress -= adjustmentMilliseconds.toLong()
                LogUtils.d("微调：" + adjustmentMilliseconds.toString() + " " + cropStartPosition + " " + seekBarLeftProgress)
                resetPlayUI()
                loadFilter(filterStyle!!, filterName!!)
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.startAdd).setOnClickListener {
            playPosition = 0L
            // 根据bpm计算一拍的长度(ms)
            val adjustmentMilliseconds = (60.0 / vocalResult!!.bpm * 1000)
            // The start may move forward only while it stays at or before the end, so the range
            // never inverts.
            if (seekBarLeftProgress + adjustmentMilliseconds <= seekBarRightProgress) {
                seekBarLeftProgress += adjustmentMilliseconds.toLong()
                LogUtils.d("微调：" + adjustmentMilliseconds.toString() + " " + cropStartPosition + " " + seekBarLeftProgress)
                resetPlayUI()
                loadFilter(filterStyle!!, filterName!!)
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.endReduce).setOnClickListener {
            playPosition = 0L
            // 根据bpm计算一拍的长度(ms)
            val adjustmentMilliseconds = (60.0 / vocalResult!!.bpm * 1000)
            // The end may move back only while it stays at or after the start.
            if (seekBarRightProgress - adjustmentMilliseconds >= seekBarLeftProgress) {
                seekBarRightProgress -= adjustmentMilliseconds.toLong()
                LogUtils.d("微调：" + adjustmentMilliseconds.toString() + " " + cropEndPosition + " " + seekBarRightProgress)
                resetPlayUI()
                loadFilter(filterStyle!!, filterName!!)
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.endAdd).setOnClickListener {
            playPosition = 0L
            // 根据bpm计算一拍的长度(ms)
            val adjustmentMilliseconds = (60.0 / vocalResult!!.bpm * 1000)
            // The end may move forward only while it stays within the source duration.
            if (seekBarRightProgress + adjustmentMilliseconds <= uploadMediaFile!!.duration) {
                seekBarRightProgress += adjustmentMilliseconds.toLong()
                LogUtils.d("微调：" + adjustmentMilliseconds.toString() + " " + cropEndPosition + " " + seekBarRightProgress)
                resetPlayUI()
                loadFilter(filterStyle!!, filterName!!)
            }
        }
    }

    /**
     * Builds the final preview in six FFmpeg steps: mix the filter with the beats, create
     * silenceSeconds of silence, concatenate silence plus the mixed loop enough times to cover the
     * vocal, mix that under the cropped vocal, convert to MP3, then apply a limiter. Every step
     * writes to a fixed name next to the vocal file, deleting any older copy first.
     */
    private fun mixVocalAndFilter() {
        try {
            LogUtils.d("开始合成：" + vocalFilePath + " " + filterFilePath + " " + beatsFilePath)
            dialog.findViewById<TextView>(R.id.dialogHintTextView)?.text = getResources().getString(R.string.adding_filter)

            // mix_audio.wav sits in the same folder as the current cropped vocal file.
            val outputPath = vocalFilePath!!.substringBeforeLast("/") + File.separator + "mix_audio.wav"
            val mixFile = File(outputPath)
            if (mixFile.exists()) mixFile.delete()
            CoroutineScope(Dispatchers.Main).launch {
                // 混合鼓点和滤镜
                val beatsFilterFilePath = vocalFilePath!!.substringBeforeLast("/") + File.separator + "filter_beats.wav"
                val beatsFilterFile = File(beatsFilterFilePath)
                if (beatsFilterFile.exists()) beatsFilterFile.delete()

                val beatsFilterMixVoiceProgress = FFmpegUtils.mixAudio(
                    beatsFilterFilePath,
                    arrayOf(filterFilePath!!, beatsFilePath!!)
                )
                // In this code a return value of 0 means success and 255 means a cancel; any other
                // value is an error that ends the run and closes the dialog.
                if (beatsFilterMixVoiceProgress == 0) {
                    LogUtils.d("Mix Filter Beats Success")
                } else if (beatsFilterMixVoiceProgress == 255) {
                    LogUtils.d("Cancel")
                    dialog.dismiss()
                    return@launch
                } else {
                    LogUtils.d("Error")
                    Toast.makeText(requireContext(), "合成滤镜失败", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    return@launch
                }

                try {
                    // 创建静音文件
                    val silenceFilePath = vocalFilePath!!.substringBeforeLast("/") + File.separator + "silence.wav"
                    val silenceFile = File(silenceFilePath)
                    if (silenceFile.exists()) silenceFile.delete()

                    // 拼接节拍和滤镜到同一个文件
                    val vocalDuration = getMediaDuration(vocalFilePath!!).toDouble() // 人声时长 S
                    val beatFilterDuration = getMediaDuration(beatsFilterFilePath).toDouble() // 节拍 + 滤镜 S
                    val createSilenceProgress = FFmpegUtils.silenceAudio(
                        silenceSeconds,
                        silenceFilePath
                    )
                    if (createSilenceProgress != 0) {
                        Toast.makeText(requireContext(), "静音文件创建失败", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    } else {
                        LogUtils.d("silence: " + getMediaInfo(silenceFilePath))
                    }
                    val filterSilenceBeatFilePath = vocalFilePath!!.substringBeforeLast("/") + File.separator + "silence_filter_beats.wav"
                    val filterSilenceBeatFile = File(filterSilenceBeatFilePath)
                    if (filterSilenceBeatFile.exists()) filterSilenceBeatFile.delete()
                    // The number of silence-plus-loop blocks needed to cover the vocal. For
                    // example, a 20 s vocal with 1.04 s of silence and an 8 s loop needs ceil(20 /
                    // 9.04) = 3.
                    val loopNumber = Math.ceil(vocalDuration / (silenceSeconds + beatFilterDuration)).toInt()
                    LogUtils.d("拼接滤镜次数：" + loopNumber)
                    val concatAudioProgress = FFmpegUtils.concatAudio(silenceFilePath, beatsFilterFilePath, loopNumber, filterSilenceBeatFilePath)
                    if (concatAudioProgress != 0) {
                        Toast.makeText(requireContext(), "合成滤镜文件失败", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    } else {
                        LogUtils.d("concat: " + getMediaInfo(filterSilenceBeatFilePath))
                    }

                    // 混合人声和拼接滤镜
                    val mixProgress = FFmpegUtils.mixAudio(outputPath, arrayOf(vocalFilePath!!, filterSilenceBeatFilePath))
                    if (mixProgress != 0) {
                        Toast.makeText(requireContext(), "合成人声失败", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    }
                    LogUtils.d("mix: " + getMediaInfo(outputPath))

                    // 输出文件转码
                    val mixFileMP3 = outputPath.replace("wav", "mp3")
                    val mixMP3File = File(mixFileMP3)
                    if (mixMP3File.exists()) mixMP3File.delete()
                    if (FFmpegUtils.covertWavToMP3(outputPath, mixFileMP3) != 0) {
                        Toast.makeText(requireContext(), "转码失败", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    }

                    // Limit
                    val mixFileMP3Limit = File.createTempFile("mix_audio_limit", ".mp3")
                    val mixFileMP3LimitPath = mixFileMP3Limit.canonicalPath
                    if (mixFileMP3Limit.exists()) mixFileMP3Limit.delete()
                    val addLimitProgress = FFmpegUtils.addLimit(mixFileMP3, mixFileMP3LimitPath)
                    if (addLimitProgress != 0) {
                        Toast.makeText(requireContext(), "limit添加失败", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    }
                    // The limited MP3 becomes the source for refreshing outputMediaFile.
                    refreshUploadMediaFile(mixFileMP3LimitPath)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
    }

    private fun refreshUploadMediaFile(targetFilePath: String) {
        // 更新输出文件
        CoroutineScope(Dispatchers.Main).launch {
            // Delegates to refreshUploadMediaFileTask on the main dispatcher, passing this
            // fragment and the new file path.
            refreshUploadMediaFileTask(this@AddFilterFragment, targetFilePath)
        }
    }

    /**
     * Each call starts a new pipeline run. It clears the log, stops playback, shows a new
     * non-cancelable loading dialog stored in dialog, and observes the filter metadata. Every
     * caller in this file passes both arguments explicitly.
     */
    private fun loadFilter(style: String = "pop", name: String = "gem_disco") {
        mainLog = StringBuffer() // 清空日志
        mainLog.append("当前滤镜：" + filterStyle + " " + filterName + " \n")
        playCtrlViewModel.stop() // 暂停歌曲播放
        val builder = AlertDialog.Builder(requireContext())
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)
        dialogLayout.findViewById<TextView>(R.id.dialogHintTextView).text = resources.getString(R.string.load_filter)
        builder.setView(dialogLayout)
        val tempDialog = builder.show()
        dialog = tempDialog
        dialog.setCancelable(false) // 不可取消

        // Observing with viewLifecycleOwner ties the callback to the fragment's view, so it is
        // dropped when the view is destroyed.
        filterViewModel.getFilterByName(style, name).observe(viewLifecycleOwner, object : Observer<Resource<FilterResult>> {
            override fun onChanged(value: Resource<FilterResult>) {
                when (value.status) {
                    Status.LOADING -> {}
                    Status.SUCCESS -> {
                        LogUtils.d("SUCCESS: " + value.data)
                        filterResult = value.data
                        // Cleared first so that a null after the scan means the beat loop has not
                        // been downloaded yet.
                        beatsFilePath = null

                        // 检查文件是否已经下载过
                        cacheBeatPathList.forEach {
                            if (it.first == filterResult!!.beatsPath) {
                                beatsFilePath = it.second
                            }
                        }

                        if (beatsFilePath == null) {
                            downloadBeat(filterResult!!.beatsPath)
                        } else {
                            // When the beat loop is already cached, setting the value on the main
                            // thread notifies the active observer at once. That observer can start
                            // startPitchShift right away if the filter flag is already true.
                            filterBeatsDownloaded.value = true // 直接使用下载过的节拍
                        }

                        // 获取目标调的滤镜Path
                        val filterPath = if (vocalResult!!.key.endsWith("m")) {
                            if (filterResult!!.minorPath != "None") {
                                filterResult!!.minorPath
                            } else {
                                filterResult!!.majorPath
                            }
                        } else {
                            if (filterResult!!.majorPath != "None") {
                                filterResult!!.majorPath
                            } else {
                                filterResult!!.minorPath
                            }
                        }
                        // Cleared so that a null after the scan means the chosen filter file still
                        // has to be downloaded.
                        filterFilePath = null

                        // 检查文件是否已经下载过
                        cacheFilterPathList.forEach {
                            if (it.first == filterPath) {
                                filterFilePath = it.second
                            }
                        }

                        if (filterFilePath == null) {
                            // 下载滤镜文件
                            downloadFilter(filterPath)
                        } else {
                            filterDownloaded.value = true // 直接使用下载过的滤镜
                        }
                    }
                    Status.ERROR -> {
                        LogUtils.d("ERROR: " + value.msg)
                        Toast.makeText(requireContext(), "ERROR: " + value.msg, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Saves the downloaded loop as a temp MP3 in the cache dir, converts it to WAV, records the
     * remote-to-WAV mapping and raises filterBeatsDownloaded. A failed conversion or an
     * IOException closes the dialog without raising the flag.
     */
    private fun downloadBeat(beatsPath: String) {
        filterViewModel.download("loop", beatsPath).observe(viewLifecycleOwner, object : Observer<Resource<InputStream>> {
            override fun onChanged(value: Resource<InputStream>) {
                when (value.status) {
                    Status.LOADING -> {}
                    Status.SUCCESS -> {
                        val inputStream = value.data
                        // The temp file prefix is the remote path with slashes turned into
                        // underscores and ".mp3" removed. createTempFile adds a unique suffix, so
                        // repeat downloads never collide.
                        val beatsFileName = filterResult!!.beatsPath.replace("/", "_").replace(".mp3", "")
                        val beatsFile = File.createTempFile(
                            beatsFileName,
                            ".mp3",
                            requireContext().cacheDir
                        )
                        beatsFilePath = beatsFile.canonicalPath
                        var fos: OutputStream? = null
                        try {
                            fos = FileOutputStream(beatsFile)
                            inputStream?.copyTo(fos)

                            // 解码
                            val outPath = beatsFilePath!!.replace("mp3", "wav")
                            val covertIndicator = FFmpegUtils.covertMP3ToWav(beatsFilePath!!, outPath)
                            if (covertIndicator != 0) {
                                dialog.dismiss()
                            } else {
                                beatsFilePath = outPath
                                // 记录下载过的文件
                                cacheBeatPathList.add(Pair(beatsPath, beatsFilePath!!))
                                filterBeatsDownloaded.value = true
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            dialog.dismiss()
                        } finally {
                            // Both streams are closed whether the copy succeeded or not.
                            inputStream?.close()
                            fos?.close()
                        }
                    }
                    Status.ERROR -> {
                        Toast.makeText(requireContext(), "ERROR: " + value.msg, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Writes the downloaded filter stream as-is into a ".wav" temp file in the cache dir, records
     * the remote-to-local mapping and raises filterDownloaded. No conversion step runs here.
     */
    private fun downloadFilter(filterPath: String) {
        filterViewModel.download("loop", filterPath).observe(viewLifecycleOwner, object : Observer<Resource<InputStream>> {
            override fun onChanged(value: Resource<InputStream>) {
                when (value.status) {
                    Status.LOADING -> {}
                    Status.SUCCESS -> {
                        var fos: OutputStream? = null
                        val inputStream = value.data
                        try {
                            // ".aac" is removed from the remote path to build the file prefix.
                            val filterFileName = filterPath.replace("/", "_").replace(".aac", "")
                            LogUtils.d("filterFileName " + filterFileName)
                            val filterFile = File.createTempFile(filterFileName, ".wav", requireContext().cacheDir)
                            filterFilePath = filterFile.canonicalPath
                            fos = FileOutputStream(filterFile)
                            inputStream?.copyTo(fos)
                            // 记录下载过的文件
                            cacheFilterPathList.add(Pair(filterPath, filterFilePath!!))
                            filterDownloaded.value = true
                        } catch (e: IOException) {
                            e.printStackTrace()
                            dialog.dismiss()
                        } finally {
                            inputStream?.close()
                            fos?.close()
                        }
                    }
                    Status.ERROR -> {
                        Toast.makeText(requireContext(), "ERROR: " + value.msg, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Fills downbeats with the start time of each whole bar, assuming four beats per bar. Example:
     * bpm 120 gives 2.0 s bars; a 9 s duration gives 4 bars, and beatStart 0.3 yields 0.3, 2.3,
     * 4.3 and 6.3.
     */
    private fun calculateDownbeats(bpm: Double, duration: Double, beatStart: Double) {
        // 首拍时间 + i * 每拍时间 * 4 = 每小节1拍的时间的位置 - 重拍
        val beatLength = (60.0 / bpm * 4)
        // The bar count truncates, so a trailing partial bar gets no downbeat. A duration shorter
        // than one bar leaves the list empty.
        val beatNumber = (duration / beatLength).toInt()
        downbeats.clear()
        for (i in 0 until beatNumber) {
            downbeats.add((beatStart + i * beatLength).toFloat()) // 加入每次重拍的时间点
        }
    }

    /**
     * Returns the gap, in seconds on the sped-up timeline, between the crop start and the next
     * downbeat. Each downbeat is divided by the tempo to map it onto the shifted vocal. Example:
     * tempo 1.25, downbeats 0.3, 2.3, 4.3, and cropStartPosition 2.4 give matches at 0.24, 1.84
     * and 3.44; the first one past 2.4 is 3.44, so the result is about 1.04.
     */
    private fun calculateSilenceSeconds(tempo: Float): Float {
        var matchPosition = 0F
        // 选中位置到第一拍的时间(裁剪后重拍 - 裁剪后开始)
        run {
            // return@run leaves the whole run block at the first downbeat past the crop start, so
            // matchPosition holds the earliest match.
            downbeats.forEachIndexed { index, time ->
                if (time / tempo > cropStartPosition) {
                    matchPosition = time / tempo
                    LogUtils.d("变速前重拍：$time" + " 变速后重拍：" + time / tempo)
                    return@run
                }
            }
        }
        // A matchPosition of 0 means no downbeat lies after the crop start.
        if (matchPosition == 0F) {
            // 选中位置从后向前查找最近的小节重拍点
            matchPosition = downbeats[downbeats.size - 1] / tempo
            val distance = cropStartPosition - matchPosition
            LogUtils.d("无法匹配重拍")
            LogUtils.d("选中范围：$cropStartPosition $cropEndPosition $matchPosition $distance")
            return distance
        } else {
            val distance = matchPosition - cropStartPosition
            LogUtils.d("选中范围：$cropStartPosition $cropEndPosition $matchPosition $distance")
            return distance
        }
    }

    /**
     * Starts two independent branches: the vocal tempo shift, which ends in vocalShifted, and the
     * filter pitch shift, which ends in filterPitched. The download flags are cleared first, so an
     * earlier true cannot trigger this again before both files of the next run arrive.
     */
    internal fun startPitchShift() {
        filterBeatsDownloaded.value = false // 清空下载状态
        filterDownloaded.value = false
        originVocalFilePath?.let { path ->
            filterResult?.let { result ->
                if (result.status == "ok") {
                    vocalResult?.let { vocal ->
                        var shiftRate = if (vocal.bpm > result.tempo) {
                            (result.tempo / (vocal.bpm / 2)).toFloat()
                        } else {
                            (result.tempo / vocal.bpm).toFloat()
                        }

                        // Rates above 1.75 are halved. For example, vocal 60 with filter 120 gives
                        // 2.0, which becomes 1.0.
                        if (shiftRate > 1.75){
                            shiftRate /= 2f
                        }

                        LogUtils.d("变速后：" + vocal.bpm + " " + result.tempo + " " + shiftRate + " " + path)
                        mainLog.append("人声：bpm " + vocal.bpm + " 滤镜：bpm " + result.tempo + " 变速：" + shiftRate + " \n")

                        // 检查是否已经变速过
                        vocalFilePath = null
                        // vocalTempo is zeroed before the lookup. A cache hit restores the
                        // matching rate; otherwise startVocalShift sets it before
                        // cropShiftedVocalAndCalculateDownbeats divides by it.
                        vocalTempo = 0F
                        cacheVocalShiftPathList.forEach {
                            if (it.first.contains(vocal.uploadedFileName) && shiftRate == it.second) {
                                vocalFilePath = it.first
                                vocalTempo = it.second
                            }
                        }
                        // On a cache hit the shifted file is cropped directly; otherwise a new
                        // shift is run first.
                        if (vocalFilePath == null) startVocalShift(shiftRate, path) else cropShiftedVocalAndCalculateDownbeats()
                    }
                } else {
                    Toast.makeText(requireContext(), result.errmsg, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }

        filterResult?.let { result ->
            if (result.status == "ok") {
                // path keeps the downloaded filter file even after filterFilePath is cleared
                // below, so the pitch shift and the cache lookup use the unpitched source.
                filterFilePath?.let { path ->
                    val pitch = getOffsetWithKey(result)
                    mainLog.append("人声原调：" + vocalResult!!.key + " 滤镜原调：" + result.key + " 变调差值：" + pitch)
                    LogUtils.d("变调后：" + pitch + " " + filterFilePath)

                    // 检查是否已经变调过
                    filterFilePath = null
                    filterPitch = 0F
                    cacheFilterPitchPathList.forEach {
                        LogUtils.d("读取保存滤镜变调数据：" + it.first + " " + it.second + " " + path + " " + pitch)
                        if (it.first.contains(path) && pitch == it.second) {
                            filterFilePath = it.first
                            filterPitch = it.second
                        }
                    }
                    // On a cache hit, filterPitched is set at once, and the mix starts if the
                    // vocal branch has already finished.
                    if (filterFilePath == null) startFilterPitch(pitch, path) else filterPitched.value = true
                }
            } else {
                Toast.makeText(requireContext(), result.errmsg, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
    }

    /**
     * Sets up a SoundTouch instance with the tempo rate and runs vocalShiftTask on the main
     * dispatcher. vocalTempo is recorded here so the later crop converts second positions at the
     * same rate.
     */
    private fun startVocalShift(tempo: Float, filePath: String) {
        val soundTouch = SoundTouch()
        soundTouch.setTempo(tempo)
        vocalTempo = tempo
        LogUtils.d("人声变速：" + vocalResult!!.bpm + " " + vocalTempo)
        CoroutineScope(Dispatchers.Main).launch {
            vocalShiftTask(tempo, soundTouch, filePath)
        }
    }

    /**
     * Crops the tempo-shifted vocal to the selected range, computes the silence that aligns the
     * filter loop to a downbeat, and then posts vocalShifted.
     */
    internal fun cropShiftedVocalAndCalculateDownbeats() {
        LogUtils.d("变速裁剪音频：" + cropStartPosition + " " + cropEndPosition + " " + seekBarLeftProgress + " " + seekBarRightProgress)
        // Dividing by the rate maps original seconds onto the sped-up file. For example, 12.5 s at
        // tempo 1.25 becomes 10 s. This changes the fields in place.
        cropStartPosition /= vocalTempo
        cropEndPosition /= vocalTempo
        LogUtils.d("变速后参数：" + cropStartPosition + " " + cropEndPosition + " " + seekBarLeftProgress + " " + seekBarRightProgress)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val vocalFileName = vocalResult!!.uploadedFileName + "_crop"
                // The temp file is created only to reserve a unique name. It is deleted at once so
                // cropAudio writes a fresh file at that path.
                val vocalFile = File.createTempFile(vocalFileName, ".wav", requireContext().cacheDir)
                val outputPath = vocalFile.canonicalPath
                vocalFile.delete()
                val cropProgress = FFmpegUtils.cropAudio(cropStartPosition, cropEndPosition, vocalFilePath!!, outputPath)
                if (cropProgress == 0) {
                    vocalFilePath = outputPath // 更新音频Path为裁剪后的文件Path
                    if (originVocalDuration == 0.0) originVocalDuration = getMediaDuration(originVocalFilePath!!).toDouble()
                    // Downbeats are placed on the original vocal's timeline.
                    // calculateSilenceSeconds divides them by vocalTempo to match the cropped,
                    // shifted file.
                    val clip = originVocalDuration // 取原始人声的时长
                    vocalShiftBpm = vocalResult!!.bpm // 取人声的BPM来计算重拍
                    LogUtils.d("初始化重拍：" + vocalShiftBpm + " " + clip.toString() + " " + vocalResult!!.beatsStart)
                    mainLog.append("重拍参数：" + vocalShiftBpm + " " + clip.toString() + " " + vocalResult!!.beatsStart + " \n")
                    calculateDownbeats(vocalShiftBpm, clip, vocalResult!!.beatsStart)
                    LogUtils.d("重拍数据：" + downbeats.toString())
                    mainLog.append("重拍数据：" + downbeats.toString() + "\n")
                    silenceSeconds = calculateSilenceSeconds(vocalTempo)
                    mainLog.append("静音补偿时长：" + silenceSeconds)

                    // 裁剪完成标记
                    vocalShifted.postValue(true)
                } else if (cropProgress == 255) {
                    LogUtils.d("Cancel")
                    dialog.dismiss()
                } else {
                    LogUtils.d("Error")
                    Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
    }

    /**
     * Sets up a SoundTouch instance to shift pitch by whole semitones and runs filterPitchTask on
     * the main dispatcher. The shift amount is recorded in filterPitch.
     */
    private fun startFilterPitch(pitch: Float, filePath: String) {
        val soundTouch = SoundTouch()
        soundTouch.setPitchSemiTones(pitch)
        filterPitch = pitch
        CoroutineScope(Dispatchers.Main).launch {
            filterPitchTask(pitch, soundTouch, filePath)
        }
    }

    /**
     * Returns the semitone shift that moves the filter into the vocal's key, kept within -6..6.
     * Despite its name, vocalIndex is the index of the filter's key. Keys may be spelled with
     * sharps (keyRoots) or flats (flatKeyRoots); an unknown key yields index -1.
     */
    private fun getOffsetWithKey(musicFilter: FilterResult): Float {
        // 获取人声原调，滤镜原调计算差值
        val vKey = vocalResult?.key
        val vocalIndex = if (keyRoots.indexOf(musicFilter.key) != -1) {
            keyRoots.indexOf(musicFilter.key)
        } else {
            flatKeyRoots.indexOf(musicFilter.key)
        }
        LogUtils.d("变调前：" + vocalIndex + " " + vocalResult?.key + " " + musicFilter.key + " " + musicFilter.majorPath + " " + musicFilter.minorPath)
        var filterIndex = vocalIndex

        // If only the major version of the filter exists for a minor vocal, the major file is
        // used, so the comparison starts from its relative minor, three semitones lower. A missing
        // minor version for a major vocal moves three semitones up instead.
        if (vKey!!.endsWith("m")) {
            if (musicFilter.minorPath == "None") {
                filterIndex -= 3
            }
        } else {
            if (musicFilter.majorPath == "None") {
                filterIndex += 3
                LogUtils.d("filterIndex: $filterIndex")
            }
        }

        val offset: Int
        // The minor marker is stripped from the vocal key so "Am" is looked up as "A" in whichever
        // spelling list contains it.
        val vKeyOnly = vKey.replace("m", "")
        val roots = if (keyRoots.indexOf(vKeyOnly) != -1) {
            keyRoots
        } else {
            flatKeyRoots
        }
        // Example: vocal "Am", filter "C" with only a major version. filterIndex becomes 0 - 3 =
        // -3, and "A" is 9, so the raw offset is 12, which wraps to 0. Vocal "E" against filter
        // "G#" gives 4 - 8 = -4.
        offset = roots.indexOf(vKeyOnly) - filterIndex
        // Offsets are wrapped by an octave into -6..6, so the filter is never moved more than half
        // an octave either way.
        if (offset > 6) { // 最大值上移动6格
            return (offset - 12).toFloat()
        } else if (offset < -6) { // 最大值下移动6格
            return (offset + 12).toFloat()
        }

        return offset.toFloat()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止歌曲播放
        if (playCtrlViewModel.currentPlaybackState) {
            playCtrlViewModel.stop()
        }
    }

    // 查看处理日志
    private fun showDebugDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(mainLog.toString())
            .show()
    }

    internal suspend fun getMediaInfo(path: String): String {
        // Runs readMediaInfo on the IO dispatcher and suspends the caller until it returns, so
        // coroutines on the main dispatcher can await it.
        return withContext(Dispatchers.IO) {
            readMediaInfo(path)
        }
    }

    internal suspend fun getMediaDuration(path: String): String {
        return withContext(Dispatchers.IO) {
            readMediaDuration(path)
        }
    }
}

/**
 * Hands the filtered file on to the publish screen; does nothing until a mix is ready.
 */
fun finishedFilterClickListener(fragment: AddFilterFragment) = View.OnClickListener {
    fragment.outputMediaFile?.let { file ->
        fragment.startActivity(PublishActivity.newIntent(fragment.requireContext(), arrayListOf(file), 1))
        // The hosting activity is finished after PublishActivity is started, so going back from
        // publishing does not return to this editor.
        fragment.requireActivity().finish()
    }
}

private const val BEATS_CACHE_PATH = "/beats_cache"
private const val VOCAL_CACHE_PATH = "/vocal_cache"
private const val FILTER_CACHE_PATH = "/filter_cache"
private const val RETURN_STATUS_OK = "ok"
private const val RETURN_STATUS_FAIL = "fail"
