/*
 * Shows effect presets as image-and-title rows and marks at most one row with a check icon.
 * ListAdapter holds the list and diffs updates. A row click reports its title and bound position
 * to the constructor callback. setChecked stores the checked position and rebinds every row so the
 * icon moves.
 */
package com.syrino.ringtone.module.audiofx

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syrino.ringtone.R
import com.syrino.ringtone.widget.RoundSimpleDraweeView

class AudioEffectAdapter(private val audioEffectItemListener: (String, Int) -> Unit) :
    ListAdapter<AudioEffectEntity, AudioEffectAdapter.AudioEffectViewHolder>(diffCallback) {
    lateinit var mContext: Context
    /**
     * -1 matches no row, so nothing is checked until setChecked runs.
     */
    private var lastCheckedPosition: Int = -1

    companion object {
        /**
         * Items match by title alone, so two entries sharing a title are treated as one item;
         * contents compare resId and title through data class equality.
         */
        val diffCallback: DiffUtil.ItemCallback<AudioEffectEntity> = object : DiffUtil.ItemCallback<AudioEffectEntity>() {
            override fun areItemsTheSame(oldItem: AudioEffectEntity, newItem: AudioEffectEntity) =
                oldItem.title == newItem.title

            override fun areContentsTheSame(oldItem: AudioEffectEntity, newItem: AudioEffectEntity) =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioEffectViewHolder {
        // Read by Glide in onBindViewHolder; RecyclerView creates a holder before binding it, so
        // this lateinit is set before it is read.
        mContext = parent.context
        return AudioEffectViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_audio_effect, parent, false)
        )
    }


    override fun onBindViewHolder(holder: AudioEffectViewHolder, position: Int) {
        val item = getItem(position)
        holder.effectTitle?.text = item.title

        if (lastCheckedPosition == position) {
            holder.effectCheck?.visibility = View.VISIBLE
        } else {
            holder.effectCheck?.visibility = View.GONE
        }

        Glide.with(mContext).load(item.resId).centerCrop().into(holder.effectImage)
        holder.itemView.setOnClickListener {
            // Passes the position captured at bind time.
            audioEffectItemListener.invoke(item.title, position)
        }
    }

    override fun onBindViewHolder(
        holder: AudioEffectViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The default forwards to the two-argument overload, so a payload bind still rebinds the
        // whole row.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty() && payloads[0] == "effectChecked") {
            holder.effectCheck
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setChecked(position: Int) {
        lastCheckedPosition = position
        notifyDataSetChanged()
    }

    class AudioEffectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val effectImage: RoundSimpleDraweeView = itemView.findViewById(R.id.effectImage)
        val effectTitle: TextView? = itemView.findViewById(R.id.effectTitle)
        val effectCheck: AppCompatImageView? = itemView.findViewById(R.id.effectCheck)
    }
}
