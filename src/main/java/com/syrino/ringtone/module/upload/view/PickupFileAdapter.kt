/*
 * Base RecyclerView adapter holding the picker's media list; subclasses bind views, while the
 * shared methods read and write the checked flag stored on each UploadMediaFile.
 */
package com.syrino.ringtone.module.upload.view

import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.database.entities.UploadMediaFile

abstract class PickupFileAdapter<VH : RecyclerView.ViewHolder>(mediaFiles: List<UploadMediaFile>): RecyclerView.Adapter<VH>() {
    protected var mediaFiles = mediaFiles

    fun setFiles(files: List<UploadMediaFile>) {
        this.mediaFiles = files
        notifyDataSetChanged()
    }

    fun checkItemAt(position: Int, checked: Boolean) {
        mediaFiles[position].checked = checked
        // The "check" payload lets a subclass's bind method update only the checkbox.
        notifyItemChanged(position, "check")
    }

    /**
     * Builds a fresh list each call, so it costs one pass over all files.
     */
    fun getCheckedCount() = getCheckedFiles().size

    fun getCheckedFiles(): ArrayList<UploadMediaFile> {
        val checkedFiles: ArrayList<UploadMediaFile> = arrayListOf()
        mediaFiles.forEach { file ->
            if (file.checked) {
                checkedFiles.add(file)
            }
        }
        return checkedFiles
    }

    override fun getItemCount(): Int = mediaFiles.size
}
