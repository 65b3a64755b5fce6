/*
 * Binds upload media files to audio rows showing name, author and duration, each with a checkbox.
 * A tap on the checkbox passes the row's layout position and the checkbox's new state to the
 * callback given at construction. The adapter never writes the checked flag itself, so a row shows
 * a changed state only after the data is updated and rebound.
 */
package com.syrino.ringtone.module.upload.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.utils.StringUtils

class PickupFileAudioAdapter(
    mediaFiles: List<UploadMediaFile>,
    private val itemOnClickListener: (Int, Boolean) -> Unit
) :
    PickupFileAdapter<PickupFileAudioAdapter.PickupViewHolder>(mediaFiles)
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickupViewHolder =
        PickupViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pickup_audio, parent, false),
            itemOnClickListener
        )

    override fun onBindViewHolder(holder: PickupViewHolder, position: Int) {
        val data = mediaFiles[position]
        val checked = data.checked

        holder.item = data
        holder.title.text = data.name
        holder.author.text = data.author
        // The stored duration is divided by 1000 and passed on as seconds, so 125000 becomes 125
        // before formatting.
        holder.duration.text = StringUtils.formatSecToMin(data.duration / 1000)
        // Setting isChecked from code does not fire the OnClickListener, so rebinding never
        // reports a false tap.
        holder.checkBox.isChecked = checked
    }

    class PickupViewHolder(itemView: View, itemOnClickListener : (Int, Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.title)
        val author: TextView = itemView.findViewById(R.id.author)
        val duration: TextView = itemView.findViewById(R.id.duration)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        var item: UploadMediaFile? = null

        init {
            checkBox.setOnClickListener {
                // The checkbox has already toggled when the click listener runs, so isChecked is
                // the state the user just chose.
                itemOnClickListener.invoke(layoutPosition, checkBox.isChecked)
            }
        }
    }

}
