/*
 * A bottom sheet that reuses the local-audio layout to list the signed-in user's uploaded works;
 * one work can be ticked and sent on. The add button shows a processing dialog, asks for write
 * permission and passes the first ticked work to downloadMusic. downloadMusic downloads the work,
 * copies it into shared music storage, loads it as an UploadMediaFile and stores it as the single
 * checked file in PickFileViewModel. That file goes to FilterActivity when addFilter is set.
 * Otherwise uploadOrigin picks PublishActivity or SoundOptimizeActivity, as in the local picker.
 * processDialog is shared across these steps and closed when loading ends.
 */
package com.syrino.ringtone.module.enjoy.view

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.audiofx.SoundOptimizeActivity
import com.syrino.ringtone.module.enjoy.adapter.UploadSelectWorkAdapter
import com.syrino.ringtone.module.filter.view.FilterActivity
import com.syrino.ringtone.module.profile.view.ProfilePagerType
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.utils.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val ARG_PROFILE = "argument_profile"

private const val NORMAL_UPLOAD = 0
private const val VARIABLE_FILTER = 1
private const val AUDIO_EDITOR = 2
private const val SOUND_OPTIMIZE = 3

class UploadWorkFragment: BottomSheetDialogFragment() {

    companion object {
        /**
         * Stores the profile as Serializable, plus the origin and filter flag, under the keys
         * onCreate reads.
         */
        @JvmStatic fun newInstance(profile: PepperProfile, uploadOrigin: Int, addFilter: Boolean = false) : UploadWorkFragment {
            val uploadWorkFragment = UploadWorkFragment()
            val bundle = Bundle()
            bundle.putSerializable("argument_profile", profile)
            bundle.putInt("upload_origin", uploadOrigin)
            bundle.putBoolean("add_filter", addFilter)
            uploadWorkFragment.arguments = bundle
            return uploadWorkFragment
        }
    }

    /**
     * The profile whose uploads are listed. Nothing loads when it is absent.
     */
    private var mProfile: PepperProfile? = null
    private val profileViewModel by viewModels<ProfileViewModel>()
    private var mBehavior : BottomSheetBehavior<View>? = null
    /**
     * Ticked row index, or -1 when none. It is passed to the adapter so the old row is unticked.
     */
    private var lastCheckedPosition = -1
    lateinit var adapter: UploadSelectWorkAdapter
    /**
     * Assigned when the add button finds a checked work. downloadMusic and closeStreams both
     * dismiss it, so that tap has to happen first.
     */
    lateinit var processDialog: AlertDialog
    var addFilter = false
    var uploadOrigin = 2

    protected val workApi =
        ApiClient.createService(PepperWorkApi::class.java)

    val pickFileViewModel by viewModels<PickFileViewModel>()


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.disableShapeAnimations()
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_upload_local_audio, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The non-null cast requires the profile argument to be present.
            mProfile = it.getSerializable("argument_profile") as PepperProfile
            addFilter = it.getBoolean("add_filter")
            uploadOrigin = it.getInt("upload_origin")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = UploadSelectWorkAdapter { position, isChecked ->
            //Only one item can be selected at a time
            if (isChecked){
                if (lastCheckedPosition == -1){
                    adapter.checkItemAt(position, isChecked)
                } else {
                    adapter.checkItemAt(position, isChecked, lastCheckedPosition)
                }
                lastCheckedPosition = position
            } else {
                lastCheckedPosition = -1
                adapter.checkItemAt(position, isChecked)
            }
        }
        mProfile?.let {
            // A paged list of this account's uploads. Each new list is submitted to the adapter.
            profileViewModel.createDataSourceByType(requireContext(), it.accountId, ProfilePagerType.UPLOAD)
                .observe(viewLifecycleOwner){
                    adapter.submitList(it)
                }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(RecyclerViewUtils.getUploadDecoration(requireContext()))
        // Same layout as the local picker, with its title replaced.
        requireView().findViewById<TextView>(R.id.uploadTitle).text = requireContext().resources.getString(R.string.upload_audio_title)
        requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        /*add search View*/
        val searchViews = requireView().findViewById<SearchView>(R.id.searchView).findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchViews.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextBlackDrafts50))
        searchViews.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSearchTextColor))
        searchViews.textSize = 14f
        // Both handlers return true without filtering, so the search box never changes the list.
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })

        /*add add to edit button action*/
        requireView().findViewById<AppCompatButton>(R.id.addToEdit).setOnClickListener {
            if (AccountUtils.requireLogin(requireContext())){
                //Jump to Login when it is a temporary account
                return@setOnClickListener
            }
            // The keys in checkedWorks are indices into the current snapshot of the paged list.
            adapter.currentList?.snapshot()?.let { musicList ->
                for (entryCheckedItem in adapter.checkedWorks.entries){
                    if (entryCheckedItem.value) {
                        LogUtils.d("需要下载的PepperWork：${musicList[entryCheckedItem.key]}")
                        //Show a dialog while the work is being processed
                        processDialog = AlertDialog.Builder(requireContext()).also { builder ->
                            val decodeView = layoutInflater.inflate(R.layout.dialog_decode_loading, null, false)
                            decodeView.findViewById<TextView>(R.id.dialogHintTextView)
                                .text = resources.getString(R.string.upload_work_dialog_processing)
                            builder.setView(decodeView)
                        }.show()
                        processDialog.setCancelable(false)

                        PermissionX.init(this)
                            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    // The work is read inside the permission callback, from the
                                    // snapshot taken at the time of the tap.
                                    val pepperWork = musicList[entryCheckedItem.key]
                                    //Download the work and use it as the checked upload file
                                    downloadMusic(pepperWork, requireContext())
                                } else {
                                    ToastUtils.show(requireContext(), R.string.read_ext_permission_rational_download)
                                }
                            }
                        //Only the first checked work is handled
                        break
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        //Translucent status bar for the dialog window
        (dialog as BottomSheetDialog?)?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        var hPeek = 0
        (dialog as BottomSheetDialog?)?.let {
            val bottomSheet = it.delegate.findViewById<View>(R.id.design_bottom_sheet)
            val hScreen = requireContext().resources.displayMetrics.heightPixels
            val hStatus = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
            val hPadding = PxUtils.dip2px(requireContext(), 24f)
            //Leave 56dp between the top of the bottom sheet and the top of the screen
            hPeek = hScreen - PxUtils.dip2px(requireContext(), 56f)
            LogUtils.d("高度信息：${hScreen} ${hStatus} ${hPadding} ${hPeek}")
            bottomSheet?.layoutParams?.let {params ->
                params.height = hPeek
            }
        }

        //Customize the height of the popup window
        view?.post {
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            mBehavior = params.behavior as BottomSheetBehavior<View>?
            mBehavior?.peekHeight = hPeek
        }
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }

    /**
     * Download a PepperWork and use it as the checked audio file
     * @param pepperWork The PepperWork to download
     */
    fun downloadMusic(pepperWork: PepperWork, context: Context) {
        // Saves the file to Downloads/<app_name>/<workName>.mp3, and the callback receives the
        // saved path.
        IoUtils.download(context, pepperWork.url, Environment.DIRECTORY_DOWNLOADS, "${context.getString(R.string.app_name)}/${pepperWork.workName}.mp3"
        ) { _, path ->
            AccountUtils.getCurrentAccountId(context)
            // A missing token throws ErrorGettingTokenException inside the callback. The account
            // id result is not used.
            AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            CoroutineScope(Dispatchers.Main).launch {
                // Copies the download into music storage and gets its media uri. A null uri stops
                // here.
                FileUtils.copyPrivateToMusicForDownload(requireContext(), "${pepperWork.workName}.mp3", path!!)?.let {  uri ->
                    pickFileViewModel.getAudioFile(uri, requireContext())
                        .observe(viewLifecycleOwner) { resource ->
                            when (resource.status) {
                                Status.SUCCESS -> {
                                    //Dismiss the Loading dialog
                                    processDialog.dismiss()
                                    // The work's own name replaces whatever name was read from the
                                    // copied file.
                                    val uploadMediaFile = resource.data as UploadMediaFile
                                    uploadMediaFile.name = pepperWork.workName
                                    LogUtils.d("UploadMediaFile: $uploadMediaFile")
                                    // Makes this the only checked file, so checkedFiles[0] below
                                    // refers to it.
                                    pickFileViewModel.updateCheckCount(1, PickFileType.AUDIO, arrayListOf(uploadMediaFile))
                                    if (addFilter){
                                        //Files larger than 20M are rejected
                                        LogUtils.d("文件大小：${pickFileViewModel.checkedFiles[0].size}")
                                        // A file over 20000000 in size only shows a toast, and the
                                        // sheet stays open.
                                        if (pickFileViewModel.checkedFiles[0].size <= 20000000){
                                            dismiss()
                                            startActivity(FilterActivity.newIntent(requireContext(), pickFileViewModel.checkedFiles[0]))
                                        } else {
                                            Toast.makeText(requireContext(), "文件过大，请重试！", Toast.LENGTH_SHORT).show()
                                        }
                                        // Leaves the observer so the origin routing below does not
                                        // also run.
                                        return@observe
                                    }
                                    // Any origin other than 0, 2 or 3 starts nothing.
                                    when(uploadOrigin){
                                        0, 2 -> {
                                            startActivity(PublishActivity.newIntent(requireContext(), pickFileViewModel.checkedFiles, 1))
                                        }
                                        3 -> startActivity(SoundOptimizeActivity.newIntent(requireContext(), pickFileViewModel.checkedFiles[0]))
                                    }
                                }
                                Status.LOADING -> {
                                    LogUtils.println("处理中")
                                }
                                Status.ERROR -> {
                                    LogUtils.println("出错")
                                    //Dismiss the Loading dialog
                                    processDialog.dismiss()
                                    Toast.makeText(requireContext(), resource.msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                }
            }
        }
    }

    fun getAudioFiles() {
        pickFileViewModel.getAudioFiles(requireContext()).observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    val files = resource.data as MutableList<UploadMediaFile>
                }
                else -> {}
            }
        }
    }

    fun onReadDenied() {
        ToastUtils.show(requireContext(), R.string.read_ext_permission_denied)
    }

    /**
     * Inserts a MediaStore audio entry under a cache folder in Music and streams the source file
     * into it in 4096-byte chunks, then deletes the source. initSuccess turns false on any open or
     * copy failure, which shows the failure toast. A null insert uri skips the copy without that
     * toast.
     */
    fun copyPrivateToMusicForCache(displayName: String, orgFilePath: String){
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName) // 文件显示的名称
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*") // 文件的类型
        values.put(MediaStore.MediaColumns.TITLE, displayName) // 文件的标题
        // RELATIVE_PATH is a MediaStore column that exists from API 29.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/丸音/cache")
        val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val uri: Uri? = requireContext().contentResolver.insert(contentUri, values)
        var initSuccess = true
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            //FileInputStream 初始化失败后应该不再继续执行
            val orgFile = File(orgFilePath)
            try {
                inputStream = FileInputStream(orgFile)
            } catch (e: IOException) {
                initSuccess = false
            }
            if (initSuccess && uri != null) {
                try {
                    outputStream = requireContext().contentResolver.openOutputStream(uri)
                } catch (e: IOException) {
                    initSuccess = false
                }
            }
            //初始化成功后，开始互传数据
            if (initSuccess && outputStream != null) {
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }

                //删除原来的文件
                if (orgFile.exists()) {
                    orgFile.delete()
                }
                ToastUtils.show(context, "处理成功", Toast.LENGTH_LONG)
            }
        } catch (e: IOException) {
            initSuccess = false
        } finally {
            closeStreams(inputStream, outputStream)
        }
        //如果失败，toast一下
        if (!initSuccess) {
            ToastUtils.show(context, "处理失败，请重试")
        }
    }

    /**
     * Closes the input first, then the output only if the input closed without error. It finishes
     * by dismissing processDialog, which must already be assigned.
     */
    private fun closeStreams(inputStream: InputStream?, outputStream: OutputStream?) {
        var closeInputStreamSuccess = true
        var closeOutputStreamSuccess = true
        try {
            inputStream?.close()
        } catch (e: IOException) {
            closeInputStreamSuccess = false
        }
        try {
            if (closeInputStreamSuccess) {
                outputStream?.close()
            }
        } catch (e: IOException) {
            closeOutputStreamSuccess = false
        }
        processDialog.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        //Delete the Music cache files
        FileUtils.deleteFile("Music/丸音/cache")
    }
}
