/*
 * Base for adapters that list upload media files, each with a checked flag. Subclasses provide
 * holders and binding, while this class owns the list, the row count and the check state. Check
 * changes write the flag onto the file object and notify that row with the "check" payload.
 */
package com.syrino.ringtone.module.common.adapter

import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.database.entities.UploadMediaFile

abstract class UploadSelectAdapter<VH : RecyclerView.ViewHolder>(protected var mediaFiles: List<UploadMediaFile>) : RecyclerView.Adapter<VH>() {

    var files: List<UploadMediaFile>
        get() = mediaFiles
        set(files) {
            mediaFiles = files
            notifyDataSetChanged()
        }

    fun checkItemAt(position: Int, ischeck: Boolean) {
        mediaFiles[position].checked = ischeck
        notifyItemChanged(position, "check")
    }

    /**
     * Checking row 2 with pos 5 unchecks row 5. If position equals pos, the second write wins and
     * leaves the row at !ischeck.
     */
    fun checkItemAt(position: Int, ischeck: Boolean, pos: Int) {
        mediaFiles[position].checked = ischeck
        mediaFiles[pos].checked = !ischeck
        notifyItemChanged(position, "check")
        notifyItemChanged(pos, "check")
    }

    /**
     * Clears the flags without notifying, so rows on screen keep their old check mark until they
     * are rebound.
     */
    fun resetCheckState() {
        for (mediaFile in mediaFiles) {
            mediaFile.checked = false
        }
    }

    override fun getItemCount(): Int {
        return mediaFiles.size
    }

    /**
     * Builds the full checked list only to count it.
     */
    fun getCheckedCount(): Int {
        return getCheckedFiles().size
    }

    fun getCheckedFiles(): ArrayList<UploadMediaFile> {
        val files: ArrayList<UploadMediaFile> = ArrayList()
        for (mediaFile in mediaFiles) {
            if (mediaFile.checked) {
                files.add(mediaFile)
            }
        }
        return files
    }

}
