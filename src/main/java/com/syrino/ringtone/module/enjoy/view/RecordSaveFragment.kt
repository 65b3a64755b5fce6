package com.syrino.ringtone.module.enjoy.view

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.media.MediaUtils
import com.syrino.ringtone.module.enjoy.viewmodel.RecordViewModel
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.launch

/**
 * RecordActivity's "finish": saves the recording as mp3 beside its .pcm, then either stays
 * there or goes on to PublishActivity as the other pickers do.
 */
class RecordSaveFragment : BottomSheetDialogFragment() {
    private val recordViewModel: RecordViewModel by activityViewModels()
    private val pickFileViewModel: PickFileViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record_save, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.saveToLocal).setOnClickListener { save(false) }
        view.findViewById<AppCompatButton>(R.id.saveAndPublish).setOnClickListener {
            if (!AccountUtils.requireLogin(requireContext())) save(true)
        }
    }

    private fun save(publish: Boolean) {
        val hint = requireView().findViewById<TextView>(R.id.recordSaveHint)
        val buttons = listOf(R.id.saveToLocal, R.id.saveAndPublish).map { requireView().findViewById<AppCompatButton>(it) }
        buttons.forEach { it.isEnabled = false }
        recordViewModel.saveRecord(requireContext()).observe(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> hint.setText(R.string.record_save_saving)
                Status.ERROR -> {
                    hint.text = it.msg
                    buttons.forEach { button -> button.isEnabled = true }
                }
                Status.SUCCESS -> {
                    val path = it.data ?: return@observe
                    if (!publish) {
                        ToastUtils.show(requireContext(), getString(R.string.record_save_success, path))
                        dismiss()
                    } else {
                        viewLifecycleOwner.lifecycleScope.launch { openPublish(path) }
                    }
                }
            }
        }
    }

    private suspend fun openPublish(path: String) {
        val uri = MediaUtils.scanFileUri(requireContext(), path) ?: Uri.fromFile(File(path))
        pickFileViewModel.getAudioFile(uri, requireContext()).observe(viewLifecycleOwner) {
            if (it.status == Status.SUCCESS) {
                val file = it.data ?: return@observe
                file.name = File(path).nameWithoutExtension
                startActivity(PublishActivity.newIntent(requireContext(), arrayListOf(file), 1))
                dismiss()
            } else if (it.status == Status.ERROR) {
                ToastUtils.show(requireContext(), it.msg)
                listOf(R.id.saveToLocal, R.id.saveAndPublish).forEach { id -> requireView().findViewById<AppCompatButton>(id).isEnabled = true }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }
}
