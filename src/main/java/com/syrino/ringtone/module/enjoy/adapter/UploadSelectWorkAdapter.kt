/*
 * Pages the user's PepperWork items into selectable rows showing a cover, title, author and
 * duration. The check box is disabled, and a row click flips it in code and reports the position
 * and new state to the listener. checkItemAt records states in checkedWorks by adapter position
 * and redraws with a "check" payload. Every bind reads the box state back from that map.
 */
package com.syrino.ringtone.module.enjoy.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView

class UploadSelectWorkAdapter(
        private val itemOnClickListener: (position: Int, checked: Boolean) -> Unit
) : PagedListAdapter<PepperWork, UploadSelectWorkAdapter.ViewHolder>(diffCallback) {

    protected lateinit var mContext: Context
    /**
     * Maps adapter position to checked state. A position with no entry shows as unchecked on a
     * full bind. The key is the index, not workId, so an entry stays with its index if the paged
     * list changes.
     */
    val checkedWorks = mutableMapOf<Int, Boolean>()

    class ViewHolder(itemView: View, itemOnClickListener: (position: Int, checked: Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val coverImage: RoundSimpleDraweeView = itemView.findViewById(R.id.coverImage)
        val title: TextView = itemView.findViewById(R.id.title)
        val author: TextView = itemView.findViewById(R.id.author)
        val duration: TextView = itemView.findViewById(R.id.duration)
        val checkButton: CheckBox = itemView.findViewById<MaterialCheckBox>(R.id.checkButton)
        var item: PepperWork? = null

        init {

            // Disabled, so the box does not toggle from its own clicks, and the row click below
            // flips it in code.
            checkButton.isEnabled = false
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    checkButton.isChecked = !checkButton.isChecked
                    itemOnClickListener.invoke(layoutPosition, checkButton.isChecked)
                }
            })
        }
    }

    companion object {

        /**
         * Rows are matched by workId and treated as unchanged only when equal by equals, so a work
         * whose fields changed is rebound in its existing row.
         */
        val diffCallback: DiffUtil.ItemCallback<PepperWork> = object : DiffUtil.ItemCallback<PepperWork>() {

            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem.workId == newItem.workId
            }

            override fun areContentsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.item_upload_select_audio, parent, false)
        return ViewHolder(itemView = view, itemOnClickListener = itemOnClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<kotlin.Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // A null item, such as a placeholder not yet loaded, leaves the row as it was.
        val file = getItem(position)
        file?.let {
            // A "check" payload restores the stored checkbox state
            if (payloads.isNotEmpty() && payloads[0] == "check" && checkedWorks.isNotEmpty()) {
                // Both checkItemAt overloads write the entry for each position they notify before
                // notifying, so this lookup finds a value. A "check" payload while the map is
                // empty leaves the box as it is.
                holder.checkButton.isChecked = checkedWorks[position]!!
            } else if (payloads.isEmpty()) {
                holder.checkButton.isChecked = checkedWorks[position] == true
            }
            holder.item = file
            holder.coverImage.setImageURI(file.coverUrls.thumb)
            holder.title.text = file.workName
            holder.author.text = file.accountName
            holder.duration.text = StringUtils.formatSecToMin(file.duration.toInt())
        }
    }

    /**
     * Stores the state and redraws only the check box. The row click has already flipped the box,
     * so this brings the map in line with it.
     */
    fun checkItemAt(position: Int, checked: Boolean) {
        checkedWorks[position] = checked
        notifyItemChanged(position, "check")
        LogUtils.d("当前checked数量：${checkedWorks.size} $checkedWorks")
    }

    /**
     * Single-choice switch: stores checked for position and the opposite for lastCheckedPosition,
     * then redraws only the last one. For example, checking 4 after 1 stores {4=true, 1=false} and
     * unchecks row 1. If both positions are equal, the second write wins and the entry holds
     * !checked.
     */
    fun checkItemAt(position: Int, checked: Boolean, lastCheckedPosition: Int) {
        checkedWorks[position] = checked
        checkedWorks[lastCheckedPosition] = !checked
        notifyItemChanged(lastCheckedPosition, "check")
        LogUtils.d("当前checked数量：${checkedWorks.size} $checkedWorks")
    }
}
