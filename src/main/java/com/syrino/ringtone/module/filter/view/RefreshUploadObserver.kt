/*
 * Handles the load of a finished file. On success it builds outputMediaFile from uploadMediaFile
 * using the loaded uri, duration and size, records targetFilePath as finalOutputPath and closes
 * the dialog; on error it shows the message in a toast and closes the dialog.
 */
package com.syrino.ringtone.module.filter.view

import android.widget.Toast
import androidx.lifecycle.Observer
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.utils.LogUtils

class RefreshUploadObserver(private val fragment: AddFilterFragment, private val targetFilePath: String) :
    Observer<Resource<UploadMediaFile>> {
    override fun onChanged(it: Resource<UploadMediaFile>) {
        when (it.status) {
            Status.SUCCESS -> {
                val trimResult = it.data as UploadMediaFile
                fragment.apply {
                    // uploadMediaFile must be non-null here; the copy keeps its other fields.
                    outputMediaFile = uploadMediaFile!!.copy()
                    outputMediaFile?.uri = trimResult.uri
                    outputMediaFile?.duration = trimResult.duration
                    outputMediaFile?.size = trimResult.size
                }
                LogUtils.d("Finish All Operation! ${fragment.uploadMediaFile} ${fragment.outputMediaFile}")
                fragment.apply {
                    finalOutputPath = targetFilePath
                    dialog.dismiss()
                }
            }
            Status.ERROR -> {
                Toast.makeText(fragment.requireContext(), it.msg, Toast.LENGTH_SHORT).show()
                fragment.dialog.dismiss()
            }
            // Loading is ignored, so the dialog stays open until success or error.
            Status.LOADING -> {
            }
        }
    }
}
