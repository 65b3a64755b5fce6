/*
 * Lets the user pick a filter style for one selected audio file, preview it, and start AI
 * processing before moving to the add-filter screen. Filter groups arrive from the activity-scoped
 * FilterViewModel, and NewFilterAdapter reports taps to FilterClickHandler. The handler records
 * the style and name, publishes that group's sub-filters, then downloads and plays a preview.
 * AiCreateClickListener decodes the waveform, converts the source to WAV and uploads it for vocal
 * separation. Two LiveData flags, vocal downloaded and audio encoded, are observed separately.
 * Whichever observer sees both true dismisses the dialog, clears both flags and navigates with the
 * style, name, file and vocal path.
 */
package com.syrino.ringtone.module.filter.view

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.model.filter.MYFilterEx
import com.syrino.ringtone.model.filter.VocalResult
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.filter.adapter.NewFilterAdapter
import com.syrino.ringtone.module.filter.viewmodel.FilterViewModel
import com.syrino.ringtone.module.upload.decode.NewWaveUtil
import com.syrino.ringtone.module.upload.decode.PcmEntity
import com.syrino.ringtone.module.upload.decode.SoundFile
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val VOCAL_CACHE_PATH = "/vocal_cache"
private const val FILTER_CACHE_PATH = "/filter_cache"
private const val RETURN_STATUS_OK = "ok"
private const val RETURN_STATUS_FAIL = "fail"

/**
 * A simple [Fragment] subclass.
 */
class ChooseFilterFragment : Fragment(R.layout.fragment_choose_filter) {
    /**
     * Set in onViewCreated and read with !! by FilterClickHandler as the download target for
     * filter previews.
     */
    var filterCacheDirectory: String? = null
    private var vocalCacheDirectory: String? = null           // 音频解码后的文件路径

    /**
     * Filled by the checkVocalPath observer and overwritten with the WAV path once conversion
     * succeeds; whichever value was set last goes into the navigation bundle as vocalPath.
     */
    private var vocalFilePath: String? = null                   // 下载完成的人声数据文件路径
    /**
     * Waveform produced by encodeAudio, copied into FilterViewModel.pcmData by the audio-encoded
     * observer.
     */
    private var pcmData: PcmEntity? = null                        // 音频二进制数据（PCM格式）
    private var selectedUploadMediaFile: UploadMediaFile? = null

    private lateinit var vocalResult: VocalResult               // API返回的风格
    private var filterName: String? = null                      // 风格名称
    private var filterStyle: String? = null                    // 风格编码
    /**
     * Sub-filters of the last tapped style, also pushed to FilterViewModel.filterList.
     */
    private lateinit var filterList: List<MYFilter>
    /**
     * Assigned only in AiCreateClickListener; onDestroyView checks isInitialized because the
     * screen can close without it ever being shown.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Activity-scoped, so the checked file chosen in FilterActivity and the processing flags are
     * shared with this screen and outlive its view.
     */
    private val pickFileViewModel: PickFileViewModel by activityViewModels()
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }
    private val filterViewModel: FilterViewModel by activityViewModels()
    private lateinit var adapter: NewFilterAdapter
    /**
     * Rebuilt on each successful filter load as the full group list with a synthetic hot group at
     * index 0.
     */
    private var filterExList: MutableList<MYFilterEx> = mutableListOf()

    private var hotFilterList: MutableList<MYFilter> = mutableListOf()
    /**
     * Parallel to hotFilterList: entry i is the enName of the group that hot filter i came from.
     */
    private var hotFilterStyleList: MutableList<String> = mutableListOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化风格缓存文件夹
        filterCacheDirectory = "${requireContext().cacheDir}/filter_cache"
        // mkdirs creates missing parents, and its false result for an existing directory is
        // ignored, so repeated visits are harmless.
        filterCacheDirectory?.let { File(it).mkdirs() }

        // 初始化人声缓存文件夹
        vocalCacheDirectory = "${requireContext().cacheDir}/vocal_cache"
        vocalCacheDirectory?.let { File(it).mkdirs() }

        // 显示选中的源文件信息
        if (!pickFileViewModel.checkedFiles.isEmpty()) {
            if (pickFileViewModel.checkedFiles.size > 0) {
                // Only the first checked file is used; any others in the list are ignored.
                selectedUploadMediaFile = pickFileViewModel.checkedFiles[0]

                requireView().findViewById<RoundSimpleDraweeView>(R.id.avatar).setImageURI(
                    selectedUploadMediaFile!!.coverUri,
                    requireContext()
                )
                requireView().findViewById<TextView>(R.id.uploadName).text =
                    selectedUploadMediaFile!!.name
                requireView().findViewById<TextView>(R.id.author).text =
                    selectedUploadMediaFile!!.author
                requireView().findViewById<TextView>(R.id.duration).text =
                    NowPlayingMetadata.timestampToMSSWithDefaultZero(
                        requireContext(),
                        selectedUploadMediaFile!!.duration.toLong()
                    )
            }
        }

        // 检查vocal是否下载
        filterViewModel.checkVocalPath().observe(viewLifecycleOwner, Observer {
            // Only caches the latest path; it is read later when the navigation bundle is built.
            vocalFilePath = it
        })

        filterViewModel.checkVocalDownloaded().observe(viewLifecycleOwner, Observer { isVocalDownloaded ->
            if (isVocalDownloaded) {
                // Reads the other flag's current value directly, so navigation happens in
                // whichever observer fires second. With the click listener's order, conversion
                // sets the encoded flag before the upload starts, so this branch is normally the
                // one that navigates.
                if (filterViewModel.checkAudioEncoded().value == true) {

                    // 人声分离完成，在audio解码后进行跳转
                    dialog.dismiss()
                    // Captures the style and name from the last filter tap and the latest vocal
                    // path.
                    val bundle = bundleOf(
                        "selectedUploadMediaFile" to selectedUploadMediaFile,
                        "vocalPath" to vocalFilePath,
                        "filterStyle" to filterStyle,
                        "filterName" to filterName,
                    )

                    // 避免fragment重复执行跳转
                    filterViewModel.checkVocalDownloaded().value = false
                    // Both flags live in the activity-scoped FilterViewModel; left true, they
                    // would be replayed to new observers when this view is recreated and trigger
                    // the jump again.
                    filterViewModel.checkAudioEncoded().value = false

                    // Stops any preview still playing before leaving this screen.
                    if (playCtrlViewModel.currentPlaybackState) {
                        playCtrlViewModel.stop()
                    }

                    Navigation.findNavController(view)
                        .navigate(R.id.action_chooseFilterFragment_to_addFilterFragment, bundle)
                    LogUtils.d("人声分离和解码已完成")
                } else {
                    // 解码没用完成，先修改页面提示用户
                    LogUtils.d("人声分离已完成，但是解码还在进行")
                    val textView = dialog.findViewById<TextView>(R.id.processHint)
                    if (textView != null) {
                        textView.text = resources.getString(R.string.processing_hint)
                    }
                    // Stores the path in the view model so it is there when the encoded observer
                    // navigates.
                    filterViewModel.vocalPath.value = vocalFilePath
                }
            }
        })

        // 检查audio是否解码
        filterViewModel.checkAudioEncoded().observe(viewLifecycleOwner, Observer {
            if (it) {
                if (filterViewModel.checkVocalDownloaded().value == true) {
                    // 人声分离完成，在audio解码后进行跳转
                    dialog.dismiss()
                    val bundle = bundleOf(
                        "selectedUploadMediaFile" to selectedUploadMediaFile,
                        "vocalPath" to vocalFilePath,
                        "filterStyle" to filterStyle,
                        "filterName" to filterName,
                    )
                    // Unlike the vocal branch, this one hands pcmData to the view model right
                    // before navigating.
                    filterViewModel.pcmData.value = pcmData

                    // 避免fragment重复执行跳转
                    filterViewModel.checkVocalDownloaded().value = false
                    filterViewModel.checkAudioEncoded().value = false

                    if (playCtrlViewModel.currentPlaybackState) {
                        playCtrlViewModel.stop()
                    }

                    Navigation.findNavController(view)
                        .navigate(R.id.action_chooseFilterFragment_to_addFilterFragment, bundle)
                    LogUtils.d("人声分离和解码已完成")
                } else {
                    // vocal没用完成，先修改页面提示用户
                    LogUtils.d("解码已完成，但是人声分离码还在进行")
                    val textView = dialog.findViewById<TextView>(R.id.processHint)
                    if (textView != null) {
                        textView.text = resources.getString(R.string.vocal_download)
                    }
                    // Publishes the waveform now, although navigation must wait for the vocal
                    // result.
                    filterViewModel.pcmData.value = pcmData
                }
            }
        })

        // recyclerView相关的初始化
        // 1. recyclerview的布局方式为线性布局
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.filterRecyclerView).layoutManager =
            layoutManager

        // 2. recyclerview的分隔线
        requireView().findViewById<RecyclerView>(R.id.filterRecyclerView).addItemDecoration(
            RecyclerViewUtils.getFilterListDecoration(
                requireContext()
            )
        )

        // 3. 为filter的recyclerview设置适配器
        adapter = NewFilterAdapter(FilterClickHandler(this))
        // FilterClickHandler is the (style, name) callback the adapter invokes on a tap.
        requireView().findViewById<RecyclerView>(R.id.filterRecyclerView).adapter = adapter

        // 4. 观察风格列表
        filterViewModel.getAllFilters().observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    if (it.data != null) {
                        // All three lists are recreated on every SUCCESS, so a repeated delivery
                        // does not duplicate the hot group. Example: groups A [a1 hot, a2] and B
                        // [b1 hot] give hotFilterList [a1, b1], hotFilterStyleList [A, B] and
                        // filterExList [hot, A, B].
                        filterExList = it.data.toMutableList()
                        hotFilterList = mutableListOf()
                        hotFilterStyleList = mutableListOf()

                        // 将所有的热门风格找出来然后放到前面
                        for (item in it.data) {
                            for (subItem in item.subFilters) {
                                if (subItem.hot) {
                                    hotFilterList.add(subItem)
                                    hotFilterStyleList.add(item.enName)
                                }
                            }
                        }

                        // 将热门风格的数据结构处理为MYFilterEx
                        val item = MYFilterEx("", "", hotFilterList)
                        // The hot group has empty names, so it shows first, and
                        // FilterClickHandler's lookup by enName never matches it for a non-empty
                        // style.
                        filterExList.add(0, item)

                        adapter.initData(filterExList, hotFilterStyleList)
                    }


                }
                // Errors and loading leave the current list unchanged.
                Status.ERROR -> {}
                Status.LOADING -> {}
            }
        })

        // AI创建按钮的点击事件监听
        requireView().findViewById<AppCompatButton>(R.id.aiCreate).setOnClickListener(
            AiCreateClickListener(
                this
            )
        )

        requireView().findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener {
            // Back closes the whole host activity, not just this fragment.
            requireActivity().finish()
        }
    }

    override fun onResume() {
        super.onResume()
        playCtrlViewModel.togglePlayItemEvent()
    }

    override fun onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it was shown over.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroyView()
    }

    /**
     * 压缩/解压缩音频
     */
    suspend fun encodeAudio(name: String, fileName: String): PcmEntity =
        withContext(Dispatchers.IO) {
            // Decoding runs on the IO dispatcher, and the caller resumes on its own dispatcher
            // with the result.
            return@withContext encodeAudioTask(fileName, name)
        }

    /**
     * ffmpeg 转换音频格式
     */
    private suspend fun covertAudio(filePath: String, outputFilePath: String) {
        // Only the ffmpeg call runs on IO. The result is handled back in the caller's main-thread
        // scope, where setting LiveData.value is allowed. Code 0 is success and 255 is cancel, as
        // the logs label them.
        val result = withContext(Dispatchers.IO) { FFmpegUtils.covertMP3ToWav(filePath, outputFilePath) }
        when (result) {
            0 -> {
                LogUtils.d("Convert Success")
                vocalFilePath = outputFilePath
                // This flag both triggers the encoded observer and is what AiCreateClickListener
                // checks before uploading.
                filterViewModel.checkAudioEncoded().value = true
            }
            255 -> {
                // On cancel the flag stays unset, so the click listener stops before the upload.
                LogUtils.d("Cancel")
            }
            else -> {
                LogUtils.d("Error")
                // Any other code ends the flow: the dialog closes and the flag stays unset, so no
                // upload follows.
                dialog.dismiss()
                Toast.makeText(requireContext(), "Convert Error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 播放音频
     */
    fun playFilter(filePath: String) {
        val filterUri = Uri.parse(filePath)
        // Each call registers a new observer on the returned LiveData, and playback starts only on
        // SUCCESS, using the resolved file's uri.
        val file = pickFileViewModel.getAudioFile(filterUri, requireContext())
        file.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    playCtrlViewModel.playUri(it.data!!.uri)
                }
                Status.LOADING -> {
                }
                Status.ERROR -> {
                    Toast.makeText(requireContext(), it.msg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 解码音频，计算波形数据
     */
    private fun encodeAudioTask(fileName: String, name: String): PcmEntity =
        PcmEntity(name, NewWaveUtil().computeDoublesForAllZoomLevels(SoundFile.create(fileName, null)).toList())

    /**
     * 选中风格：记下风格和名称，下载并试听该风格
     */
    class FilterClickHandler(private val fragment: ChooseFilterFragment) : (String, String) -> Unit {
        // Runs as the adapter's tap callback; the style and name set here gate
        // AiCreateClickListener and go into the navigation bundle.
        override fun invoke(style: String, name: String) = with(fragment) {
            filterStyle = style
            filterName = name
            // AddFilterFragment lists the filters of the chosen style.
            filterExList.firstOrNull { it.enName == style }?.let {
                filterList = it.subFilters
                filterViewModel.filterList.value = filterList
            }
            // Each tap adds a new observer, and on SUCCESS the downloaded file path is played as a
            // preview.
            filterViewModel.downloadFilter(requireContext(), style, name, filterCacheDirectory!!)
                .observe(viewLifecycleOwner, Observer {
                    when (it.status) {
                        Status.SUCCESS -> playFilter(it.data!!)
                        Status.ERROR -> Toast.makeText(requireContext(), it.msg, Toast.LENGTH_SHORT).show()
                        Status.LOADING -> {}
                    }
                })
        }
    }

    /**
     * AI创建：解码源文件的波形，转为WAV，再上传分离人声。两步都完成后由观察者跳转。
     */
    class AiCreateClickListener(private val fragment: ChooseFilterFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            with(fragment) {
                // Without a selected file or a resolvable real path the tap does nothing; without
                // a chosen filter it only shows a toast.
                val file = selectedUploadMediaFile ?: return
                if (filterName == null) {
                    Toast.makeText(requireContext(), "请先选择风格", Toast.LENGTH_SHORT).show()
                    return
                }
                val path = FileUtils.getRealPathFromURI(file.uri, requireContext()) ?: return
                // For a source /music/song.mp3 this gives <cache>/vocal_cache/song.wav, so sources
                // sharing a base name share one output path.
                val wavPath = "$vocalCacheDirectory/${File(path).nameWithoutExtension}.wav"
                val dialogLayout = layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)
                dialogLayout.findViewById<TextView>(R.id.dialogHintTextView)?.text =
                    resources.getString(R.string.processing_hint)
                dialog = AlertDialog.Builder(requireContext()).setView(dialogLayout).show()
                // Non-cancellable so the user cannot dismiss it while work runs; it closes on
                // navigation or on an error.
                dialog.setCancelable(false)
                // Tied to the view lifecycle, so the steps stop if the view is destroyed; they run
                // in order: waveform decode, WAV conversion, then upload.
                viewLifecycleOwner.lifecycleScope.launch {
                    pcmData = encodeAudio(file.name, path)
                    // Removes a WAV left at the same path by an earlier run before conversion
                    // writes a new one.
                    File(wavPath).delete()
                    covertAudio(path, wavPath)
                    // Stops here when conversion failed or was cancelled, since only success sets
                    // the flag.
                    if (filterViewModel.checkAudioEncoded().value != true) return@launch
                    filterViewModel.downloadVocal(requireContext(), wavPath, vocalCacheDirectory!!)
                        .observe(viewLifecycleOwner, Observer {
                            // Only errors are handled here; a finished upload reaches the
                            // vocal-downloaded observer in onViewCreated.
                            if (it.status == Status.ERROR) {
                                dialog.dismiss()
                                Toast.makeText(requireContext(), it.msg, Toast.LENGTH_SHORT).show()
                            }
                        })
                }
            }
        }
    }
}
