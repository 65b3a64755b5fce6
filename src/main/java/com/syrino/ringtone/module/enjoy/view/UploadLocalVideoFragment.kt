package com.syrino.ringtone.module.enjoy.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.extract.adapter.UploadSelectVideoAdapter
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.ToastUtils

/**
 * Second page of ExtractFragment: pick up to 10 local videos; their sound is published as type 2,
 * and the upload turns each video into mp3 first.
 */
class UploadLocalVideoFragment : Fragment(R.layout.fragment_upload_local_video) {
    private val pickFileViewModel: PickFileViewModel by viewModels()
    private lateinit var adapter: UploadSelectVideoAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = UploadSelectVideoAdapter(mutableListOf()) { position, checked ->
            adapter.checkItemAt(position, checked)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.adapter = adapter
        pickFileViewModel.getVideoFiles(requireContext()).observe(viewLifecycleOwner) {
            if (it.status == Status.SUCCESS) {
                adapter.files = it.data ?: listOf()
            }
        }
        view.findViewById<AppCompatButton>(R.id.addToEdit).setOnClickListener {
            if (AccountUtils.requireLogin(requireContext())) {
                return@setOnClickListener
            }
            val files: ArrayList<UploadMediaFile> = adapter.getCheckedFiles()
            if (files.isEmpty()) {
                ToastUtils.show(requireContext(), R.string.pick_file_no_file_selected)
            } else if (files.size > 10) {
                ToastUtils.show(requireContext(), getString(R.string.pick_file_max_exceeded_hint, 10))
            } else {
                startActivity(PublishActivity.newIntent(requireContext(), files, 2))
            }
        }
    }
}
