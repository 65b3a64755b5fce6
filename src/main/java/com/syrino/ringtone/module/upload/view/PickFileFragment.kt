/*
 * Shows one kind of local media, audio or video, in a selectable list and reports the selection to
 * a view model shared with the host activity. The kind arrives in the arguments bundle written by
 * newInstance and is read in onCreate. onViewCreated then picks a setup path that clears the
 * shared selection for that kind, builds the matching adapter and layout manager, and requests
 * storage permissions. Only after every permission is granted does it observe the view model's
 * file list and hand successful results to the adapter. Each item click changes the adapter's
 * checked flag and then republishes the checked count and files.
 */
package com.syrino.ringtone.module.upload.view

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.upload.view.PickFileType.AUDIO
import com.syrino.ringtone.module.upload.view.PickFileType.VIDEO
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.ToastUtils

/**
 * Bundle key written by newInstance and read back in onCreate.
 */
private const val ARG_FILE_TYPE = "pick_file_arg_file_type"

/**
 * A simple [Fragment] subclass.
 * Use the [PickFileFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PickFileFragment : Fragment() {
    /**
     * Set only when arguments exist, so a fragment not built through newInstance throws on first
     * access in onViewCreated.
     */
    private lateinit var fileType: PickFileType

    /**
     * Assigned in the setup paths, so the click listener and updateSelectedCount must not run
     * before onViewCreated.
     */
    private lateinit var adapter: PickupFileAdapter<out RecyclerView.ViewHolder>
    /**
     * Scoped to the activity, so the audio and video pages share one instance and both report into
     * it.
     */
    private val pickFileViewModel by activityViewModels<PickFileViewModel>()

    /**
     * Called by the adapter with the item position and its new state; the flag is stored first so
     * the count read next already includes it.
     */
    private val itemOnClickListener = listen@ { pos: Int, isChecked: Boolean ->
        adapter.checkItemAt(pos, isChecked)
        updateSelectedCount()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fileType = it.getSerializable(ARG_FILE_TYPE) as PickFileType

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pick_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (fileType) {
            AUDIO -> setUpAudioFiles()
            VIDEO -> setUpVideoFiles()
            else -> {}
        }
    }

    private fun updateSelectedCount() {
        val count = adapter.getCheckedCount()
        pickFileViewModel.updateCheckCount(count, fileType, adapter.getCheckedFiles())
    }

    private fun setUpAudioFiles() {
        // Publishes an empty AUDIO selection before any files are listed.
        pickFileViewModel.updateCheckCount(0, AUDIO, arrayListOf())
        adapter = PickupFileAudioAdapter(mutableListOf(), itemOnClickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())


        // Files are queried only when both permissions are granted; otherwise a toast appears and
        // the list stays empty.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .request { allGranted, _, _ ->
                if (allGranted) {
                    getAudioFiles()
                } else {
                    ToastUtils.show(requireContext(), R.string.read_ext_permission_rational)
                }
            }
    }

    private fun setUpVideoFiles() {
        pickFileViewModel.updateCheckCount(0, VIDEO, arrayListOf())
        adapter = PickupFileVideoAdapter(mutableListOf(), itemOnClickListener)
        // Converts 2dp to pixels; for example, if this returns 4, the sides get 4px and the top
        // gets 32px.
        val padding = PxUtils.dip2px(requireContext(), 2F)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setPadding(padding, padding * 8, padding, 0)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // 3 columns
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(requireContext(), 3)
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .request { allGranted, _, _ ->
                if (allGranted) {
                    getVideoFiles()
                } else {
                    ToastUtils.show(requireContext(), R.string.read_ext_permission_rational)
                }
            }
    }

    private fun getVideoFiles() {
        // Bound to the view lifecycle, so the observer stops when the view is destroyed;
        // non-SUCCESS results are ignored and the list keeps its current contents.
        pickFileViewModel.getVideoFiles(requireContext()).observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    adapter.setFiles(it.data as MutableList<UploadMediaFile>)
                }
                else -> {}
            }
        }
    }

    private fun getAudioFiles() {
        pickFileViewModel.getAudioFiles(requireContext()).observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> adapter.setFiles(it.data as MutableList<UploadMediaFile>)
                else -> {}
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param type file type to display.
         * @return A new instance of fragment PickFileFragment.
         */
        @JvmStatic
        fun newInstance(type: PickFileType) =
            PickFileFragment().apply {
                // Arguments are kept by the fragment framework, so the type is still there when
                // the system re-creates the fragment.
                arguments = Bundle().apply {
                    putSerializable(ARG_FILE_TYPE, type)
                }
            }
    }
}
