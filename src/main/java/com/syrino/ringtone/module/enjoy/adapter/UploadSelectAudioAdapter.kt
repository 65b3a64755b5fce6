/*
 * Shows local audio files as rows with a cover, title, author, duration and check box, so files
 * can be picked for upload. A row click toggles the box in code, while a box click toggles it by
 * itself. Both report the row's position and new state through the listener, and the adapter never
 * writes file.checked. Binding reads mediaFiles from the UploadSelectAdapter base class.
 */
package com.syrino.ringtone.module.enjoy.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.common.adapter.UploadSelectAdapter
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView

class UploadSelectAudioAdapter(
        mediaFiles: List<UploadMediaFile>,
        private val itemOnClickListener: (position: Int, checked: Boolean) -> Unit
) : UploadSelectAdapter<UploadSelectAudioAdapter.PickupViewHolder>(mediaFiles) {

    /**
     * Set in onCreateViewHolder and used to load the placeholder cover.
     */
    private lateinit var mContext: Context

    class PickupViewHolder(itemView: View, itemOnClickListener: (position: Int, checked: Boolean) -> Unit): RecyclerView.ViewHolder(itemView) {

        val coverImage: RoundSimpleDraweeView = itemView.findViewById(R.id.coverImage)
        val title: TextView = itemView.findViewById(R.id.title)
        val author: TextView = itemView.findViewById(R.id.author)
        val duration: TextView = itemView.findViewById(R.id.duration)
        val checkButton: CheckBox = itemView.findViewById<MaterialCheckBox>(R.id.checkButton)
        var item: UploadMediaFile? = null

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The row flips the box in code, and the box's own click flips it before its
                    // listener runs. Both paths therefore report the state after the change.
                    checkButton.isChecked = !checkButton.isChecked
                    itemOnClickListener.invoke(layoutPosition, checkButton.isChecked)
                }
            })
            checkButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    itemOnClickListener.invoke(layoutPosition, checkButton.isChecked)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickupViewHolder {
        mContext = parent.context
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_upload_select_audio, parent, false)
        return PickupViewHolder(itemView = view, itemOnClickListener = itemOnClickListener)
    }

    /**
     * Empty because the payload overload below is overridden without calling the base, so binding
     * always goes through it.
     */
    override fun onBindViewHolder(holder: PickupViewHolder, position: Int) {}

    override fun onBindViewHolder(holder: PickupViewHolder, position: Int, payloads: MutableList<kotlin.Any>) {
        // A "check" payload only refreshes the checkbox state
        if (payloads.isNotEmpty() && payloads[0] == "check") {
            val file = mediaFiles[position]
            holder.checkButton.isChecked = file.checked
        } else {
            val file = mediaFiles[position]
            holder.item = file
            if (file.coverUri == null) {
                holder.coverImage.setActualImageResource(R.drawable.ic_audio_cover_placeholder, mContext)
            } else {
                holder.coverImage.setImageURI(file.coverUri, null)
            }
            holder.title.text = file.name
            holder.author.text = file.author
            // duration is in milliseconds, and integer division drops the remainder before
            // formatting. For example, 185400 gives 185 seconds.
            holder.duration.text = StringUtils.formatSecToMin(file.duration / 1000)
            holder.checkButton.isChecked = file.checked
        }
    }
}
