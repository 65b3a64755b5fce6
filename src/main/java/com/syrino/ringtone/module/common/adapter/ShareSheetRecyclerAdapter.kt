/*
 * Shows share targets in a RecyclerView, one inflated row per target, with each row's icon and
 * label filled from its target. Tapping a row passes that target and its position to the callback
 * given at construction. Rows for targets that are not installed are dimmed. Icons are loaded with
 * the context captured when a holder is created, so binding relies on holder creation having run
 * first. setTargets replaces the whole list.
 */
package com.syrino.ringtone.module.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.ShareTargetItem
import com.syrino.ringtone.model.work.PepperWork

class ShareSheetRecyclerAdapter(
        private var targets: List<ShareTargetItem>,
        private var shareItemClickListener: (ShareTargetItem, Int) -> Unit
    ) : RecyclerView.Adapter<ShareSheetRecyclerAdapter.ViewHolder>() {

    var pepperWork: PepperWork? = null
    var profile: PepperProfile? = null

    /**
     * Set from the parent in each onCreateViewHolder and read in onBindViewHolder, which
     * RecyclerView always calls after a holder exists.
     */
    private lateinit var mContext: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_share_target, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = targets[position]
        holder.apply {
            icon.setImageDrawable(ContextCompat.getDrawable(mContext, item.icon))
            name.setText(item.name)

            itemView.setOnClickListener {
                // The position passed is the one captured when the row was bound.
                shareItemClickListener(item, position)
            }

            // Targets that are not installed are shown dimmed
            if(item.installed)
                itemView.alpha = 1.0f
            else
                itemView.alpha = 0.3f
        }
    }

    override fun getItemCount(): Int {
        return targets.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<AppCompatImageView>(R.id.shareTargetIcon)
        val name = itemView.findViewById<TextView>(R.id.shareTargetName)
    }

    fun setTargets(targets: List<ShareTargetItem>) {
        this.targets = targets
        // Redraws every row, with no diffing between the old and new lists.
        notifyDataSetChanged()
    }

}
