/*
 * A bottom sheet that lists the device's audio files with a search box, lets the user tick files
 * and sends the selection on. Each tick goes through itemOnClickListener, which updates the
 * adapter and pushes the ticked files into PickFileViewModel.checkedFiles; the add button reads
 * that list. With addFilter set, the first file goes to FilterActivity, compressed with FFmpeg
 * first when its size is over 20000000. Otherwise uploadOrigin picks SoundOptimizeActivity for 3
 * or PublishActivity for 0 and 2. Listing needs storage permission; without it the sheet requests
 * permission and lists nothing.
 */
package com.syrino.ringtone.module.enjoy.view

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.MediaUtils
import com.syrino.ringtone.module.audiofx.SoundOptimizeActivity
import com.syrino.ringtone.module.enjoy.adapter.UploadSelectAudioAdapter
import com.syrino.ringtone.module.filter.view.FilterActivity
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.KeyboardUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val ADD_FILTER = "add_filter"
const val SELECTION_TYPE = "selection_type"
const val SINGLE_SELECTION = 1
const val MULTIPLE_SELECTION = 2
/**
 * The same value as the size limit the add button compares against, 20000000.
 */
const val MAX_FILE_SIZE = 20 * 1000 * 1000 //20M

private const val NORMAL_UPLOAD = 0
private const val VARIABLE_FILTER = 1
private const val AUDIO_EDITOR = 2
private const val SOUND_OPTIMIZE = 3
const val SHOULD_ADD_FILTER = true

class UploadLocalAudioFragment : BottomSheetDialogFragment() {
    private val pickFileViewModel: PickFileViewModel by viewModels()
    /**
     * 1 means one file at a time, matching SINGLE_SELECTION. Any other value lets ticks add up.
     */
    private var selectionType: Int = 1
    var addFilter = false
    /**
     * When addFilter is false, 0 or 2 go to PublishActivity and 3 to SoundOptimizeActivity. Any
     * other value makes the add button do nothing.
     */
    var uploadOrigin = 2

    private var mBehavior: BottomSheetBehavior<*>? = null
    /**
     * Index of the single ticked row in single selection, or -1 when none.
     */
    private var lastCheckedPosition = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Turns off the sheet's shape animations before the dialog is used.
        dialog.behavior.disableShapeAnimations()
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read under the literal keys newInstance writes. A missing value reads as 0 or false.
        arguments?.let {
            selectionType = it.getInt("selection_type")
            addFilter = it.getBoolean("add_filter")
            uploadOrigin = it.getInt("upload_origin")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_upload_local_audio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpAudioFiles()
        requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        val searchTextView = requireView().findViewById<SearchView>(R.id.searchView)
            .findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        // The text field inside the SearchView, restyled here. The !! throws if the layout's
        // SearchView has no such field.
        searchTextView!!.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextBlackDrafts50))
        searchTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSearchTextColor))
        searchTextView.textSize = 14f
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Only a submitted query reloads the list. Typing alone changes nothing.
                    refreshAudioFiles(query)
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    return true
                }
            })
        requireView().findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_close_btn)
            .setOnClickListener {
                // Clearing the box also reloads the full list with an empty search.
                requireView().findViewById<SearchView>(R.id.searchView).setQuery("", true)
                refreshAudioFiles("")
            }
        requireView().findViewById<AppCompatButton>(R.id.addToEdit).setOnClickListener {
            if (AccountUtils.requireLogin(requireContext())) {
                return@setOnClickListener
            }
            if (pickFileViewModel.checkedFiles.isEmpty()) {
                ToastUtils.show(requireContext(), R.string.pick_file_no_file_selected)
            } else if (pickFileViewModel.checkedFiles.size > 10) {
                ToastUtils.show(
                    requireContext(), getString(R.string.pick_file_max_exceeded_hint, 10)
                )
            } else if (addFilter) {
                LogUtils.d("文件大小：" + (pickFileViewModel.checkedFiles[0] as UploadMediaFile).size)
                // Only the first checked file is used on the filter path.
                if ((pickFileViewModel.checkedFiles[0] as UploadMediaFile).size <= 20000000) {
                    dismiss()
                    startActivity(FilterActivity.newIntent(requireContext(), pickFileViewModel.checkedFiles[0] as UploadMediaFile))
                } else {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("提示")
                        .setMessage("当前音频文件过大，需要进行压缩，是否继续?")
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .setPositiveButton("确定") { dialog, which ->
                            val builder = AlertDialog.Builder(requireContext())
                            val dialogView =
                                layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)
                            val textView = dialogView.findViewById<TextView>(R.id.dialogHintTextView)
                            textView.text = "压缩中，请稍候..."
                            builder.setView(dialogView)
                            // Kept in a field so that onDestroyView can close it if the view goes
                            // away mid-compression.
                            progressDialog = builder.show()
                            progressDialog.setCancelable(false)
                            val originFile = pickFileViewModel.checkedFiles[0] as UploadMediaFile
                            val inputUri: Uri = originFile.uri
                            val inputPath =
                                FileUtils.getRealPathFromURI(inputUri, requireContext())
                            val dir =
                                "${Environment.getExternalStorageDirectory().absolutePath}/Music/丸音/compress"
                            val file = File(dir)
                            if (!file.exists()) {
                                file.mkdirs()
                            }
                            // The output is compress_<timestamp>.mp3 in the compress folder
                            // created just above.
                            val fileName =
                                Environment.getExternalStorageDirectory().absolutePath + "/Music/丸音/compress" + File.separator + "compress_" + StringUtils.getTimeStamp() + ".mp3"
                            val saveFile = File(fileName)
                            val outputUri: String = saveFile.canonicalPath

                            if (inputPath != null) {
                                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                    val code = FFmpegUtils.compressAudio(inputPath, outputUri)
                                    // A nonzero code counts as a failure. The partial output is
                                    // deleted, and both the sheet and the progress dialog close.
                                    if (code != 0) {
                                        Toast.makeText(requireContext(), "压缩失败", Toast.LENGTH_SHORT)
                                            .show()

                                        // 압축 실패한 압축파일을 삭제
                                        if ( saveFile.exists()) {
                                            saveFile.delete()
                                        }

                                        dismiss()
                                        progressDialog.dismiss()
                                    } else {
                                        // The output path is parsed into a Uri and loaded as an
                                        // UploadMediaFile.
                                        pickFileViewModel.getAudioFile(Uri.parse(outputUri), requireContext())
                                            .observe(viewLifecycleOwner) {
                                                when (it.status) {
                                                    Status.SUCCESS -> {
                                                        val audioFile = it.data!!
                                                        // The compressed file keeps the original's name,
                                                        // cover and author.
                                                        audioFile.name = originFile.name
                                                        audioFile.coverUri = originFile.coverUri
                                                        audioFile.author = originFile.author
                                                        Toast.makeText(requireContext(), "压缩成功", Toast.LENGTH_SHORT)
                                                            .show()
                                                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                                            // Scanning gives a media uri that replaces the
                                                            // file's uri. If the scan returns null, the parsed
                                                            // path uri stays.
                                                            val scannedUri = MediaUtils.scanFileUri(
                                                                requireContext(),
                                                                outputUri
                                                            )
                                                            if (scannedUri != null) {
                                                                audioFile.uri = scannedUri
                                                            }
                                                            LogUtils.d("UploadMediaFile: $audioFile")
                                                            // Even after compression, a file over 20000000 in
                                                            // size is refused with a toast.
                                                            if (audioFile.size <= 20000000) {
                                                                // Replaces the ticked file with the compressed one
                                                                // before FilterActivity starts.
                                                                pickFileViewModel.checkedFiles[0] = audioFile
                                                                startActivity(
                                                                    FilterActivity.newIntent(
                                                                        requireContext(),
                                                                        pickFileViewModel.checkedFiles[0] as UploadMediaFile
                                                                    )
                                                                )
                                                                dismiss()
                                                                progressDialog.dismiss()
                                                            } else {
                                                                Toast.makeText(
                                                                    requireContext(),
                                                                    "音频文件过大，暂不支持上传",
                                                                    Toast.LENGTH_SHORT
                                                                )
                                                                    .show()
                                                                dismiss()
                                                                progressDialog.dismiss()
                                                            }
                                                        }
                                                    }

                                                    // A load failure after a successful compression
                                                    // shows a toast and closes everything.
                                                    Status.ERROR -> {
                                                        Toast.makeText(
                                                            requireContext(),
                                                            "压缩成功，但程序无法找到，请重启应用，可看到以压缩的音频",
                                                            Toast.LENGTH_SHORT
                                                        )
                                                            .show()

                                                        dismiss()
                                                        progressDialog.dismiss()
                                                    }


                                                    else -> {}
                                                }
                                            }
                                    }
                                }

                            } else {
                                // Without a file path for the input there is nothing to compress,
                                // so the sheet closes.
                                Toast.makeText(requireContext(), "压缩失败", Toast.LENGTH_SHORT).show()
                                dismiss()
                                progressDialog.dismiss()
                            }
                        }
                        .show().getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack))

                }
            } else {
                // Without addFilter, every checked file goes to PublishActivity, but
                // SoundOptimizeActivity only gets the first.
                when (uploadOrigin) {
                    3 -> {
                        startActivity(
                            SoundOptimizeActivity.newIntent(
                                requireContext(), pickFileViewModel.checkedFiles[0] as UploadMediaFile
                            )
                        )
                    }

                    0, 2 -> {
                        startActivity(
                            PublishActivity.newIntent(
                                requireContext(), pickFileViewModel.checkedFiles, 1
                            )
                        )
                    }
                }
            }
        }
    }

    lateinit var progressDialog: AlertDialog

    override fun onDestroyView() {
        // The dialog exists only after a compression has started. The check avoids reading an
        // unset lateinit, which would throw.
        if (::progressDialog.isInitialized) {
            progressDialog.dismiss()
        }
        super.onDestroyView()
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as BottomSheetDialog?
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        var sheetDialogHeight = 0
        if (dialog != null) {
            // The design_bottom_sheet view is sized to the screen height minus
            // PxUtils.dip2px(56F). On a 2340 px screen where that is 168 px, the sheet is 2172 px.
            // The status bar height is only logged.
            val bottomSheet: View? = dialog.delegate.findViewById(com.syrino.ringtone.R.id.design_bottom_sheet)
            val height: Int = requireContext().resources?.displayMetrics?.heightPixels!!
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            val status: Int = resources.getDimensionPixelSize(id)
            sheetDialogHeight = height - PxUtils.dip2px(requireContext(), 56F)
            LogUtils.d("高度信息：" + height + " " + status + " " + PxUtils.dip2px(requireContext(), 24F) + " " + sheetDialogHeight)
            bottomSheet?.layoutParams?.height = sheetDialogHeight
        }

        // Posted so the parent CoordinatorLayout exists. A peek equal to the sheet height opens
        // the sheet fully.
        view?.post {
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior
            mBehavior = behavior as BottomSheetBehavior<*>?
            // 顶部能够移动的位置，可以手动设定
            mBehavior?.peekHeight = sheetDialogHeight
        }
    }

    private lateinit var adapter: UploadSelectAudioAdapter
    private fun setUpAudioFiles() {
        // Resets the view model's count and checked files before loading, so no earlier selection
        // carries over.
        pickFileViewModel.updateCheckCount(0, PickFileType.AUDIO, arrayListOf())
        val list = mutableListOf<UploadMediaFile>()
        adapter = UploadSelectAudioAdapter(list, itemOnClickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(RecyclerViewUtils.getUploadDecoration(requireContext()))
        refreshAudioFiles()
    }

    private fun refreshAudioFiles(search: String? = null) {
        // Below API 23, permissions are granted at install, so the files load straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageManager = requireContext().packageManager
            val readPermission = packageManager.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE, requireContext().packageName
            )
            val writePermission = packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, requireContext().packageName
            )
            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                loadAudioFiles(search)
            } else {
                Toast.makeText(requireContext(), "请检查权限", Toast.LENGTH_SHORT).show()
                // The request goes through the activity with code 0. This call loads nothing, and
                // the list stays empty until refreshAudioFiles runs again.
                requireActivity().requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 0
                )
            }
        } else {
            loadAudioFiles(search)
        }
    }

    private fun loadAudioFiles(search: String? = null) {
        // Each call attaches a new observer for its query on the view's lifecycle.
        pickFileViewModel.getAudioFiles(requireContext(), search).observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    adapter.files = it.data as MutableList<UploadMediaFile>
                    // Covers come from the same query, in the same order, once the files are there.
                    pickFileViewModel.getAudioAlbums(requireContext(), search).observe(viewLifecycleOwner) {
                        when (it.status) {
                            Status.SUCCESS -> {
                                it.data?.let { albums ->
                                    adapter.files.forEachIndexed { index, uploadMediaFile ->
                                        uploadMediaFile.coverUri = albums[index]
                                    }
                                    adapter.files = adapter.files
                                }
                            }

                            else -> {}
                        }
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Sends the adapter's count and checked files to the view model; the add button reads them
     * back from there.
     */
    private fun updateSelectedCount() {
        val checkedCount = adapter.getCheckedCount()
        pickFileViewModel.updateCheckCount(
            checkedCount, PickFileType.AUDIO, adapter.getCheckedFiles()
        )
    }

    /**
     * After any tick, the checked files go to the view model and the keyboard is hidden. When
     * nothing has focus, the search view is used instead.
     */
    private val itemOnClickListener: (Int, Boolean) -> Unit = { position, checked ->
        // single selection mode: uncheck the previously checked item
        if (selectionType == 1) {
            if (checked) {
                // When a row was already ticked, its index is passed so the adapter can untick it.
                if (lastCheckedPosition == -1) {
                    adapter.checkItemAt(position, checked)
                } else {
                    adapter.checkItemAt(position, checked, lastCheckedPosition)
                }
                lastCheckedPosition = position
            } else {
                // Unticking the current row leaves nothing ticked in single selection.
                lastCheckedPosition = -1
                adapter.checkItemAt(position, checked)
            }
        } else {
            adapter.checkItemAt(position, checked)
        }
        updateSelectedCount()
        KeyboardUtils.hideKeyboard(
            requireActivity(), requireActivity().currentFocus ?: requireView().findViewById(R.id.searchView)
        )
    }

    companion object {
        /**
         * addFilter defaults to false. All three values go under literal keys that onCreate reads.
         */
        fun newInstance(
            type: Int, uploadOrigin: Int, addFilter: Boolean = false
        ): UploadLocalAudioFragment {
            return UploadLocalAudioFragment().apply {
                arguments = Bundle().apply {
                    putInt("selection_type", type)
                    putInt("upload_origin", uploadOrigin)
                    putBoolean("add_filter", addFilter)
                }
            }
        }
    }
}
