/*
 * Lists filters with a localized title, a background image, and a check mark on the one selected
 * row. Diffing keys items by English name, so filters sharing an enName count as the same item.
 * Selection is stored as a position: a tap records it and passes the English name and position to
 * the callback, and setChecked sets it directly. Neither path rebinds rows, so the check mark
 * moves only when rows are rebound.
 */
package com.syrino.ringtone.module.filter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syrino.ringtone.R
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.utils.LanguageUtils

class FilterAdapter(
    private val filterItemListener: (filterName: String, position: Int) -> Unit,
) : ListAdapter<MYFilter, FilterAdapter.FilterViewHolder>(diffCallback) {

    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<MYFilter>() {
            override fun areItemsTheSame(oldItem: MYFilter, newItem: MYFilter): Boolean {
                return oldItem.enName == newItem.enName
            }

            override fun areContentsTheSame(oldItem: MYFilter, newItem: MYFilter): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * -1 marks no selection, because no bound position is ever -1.
     */
    private var lastCheckedPosition: Int = -1


    private lateinit var mContext: Context


    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterTitle: TextView? = itemView.findViewById(R.id.filterTitle)
        val filterCheck: AppCompatImageView? = itemView.findViewById(R.id.filterCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        mContext = parent.context

        val view = LayoutInflater.from(mContext).inflate(R.layout.item_filter, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val filter = currentList[position]
        // Only "zh" and "en" set the title. For any other language, a recycled holder keeps its
        // previous text.
        when (LanguageUtils.getSystemLanguage(mContext)) {
            "zh" -> {
                holder.filterTitle?.text = filter.cnName
            }
            "en" -> {
                holder.filterTitle?.text = filter.enName
            }
            else -> {}
        }
        if (lastCheckedPosition == position) {
            holder.filterCheck?.visibility = View.VISIBLE
        } else {
            holder.filterCheck?.visibility = View.GONE
        }

        Glide.with(mContext).load(filter.bgUrl).centerCrop()
            .into(holder.itemView.findViewById<ImageView>(R.id.filteriv))

        holder.itemView.setOnClickListener {
            // This is the position captured at bind time. If items move without a rebind, a later
            // tap records and reports that stale position.
            lastCheckedPosition = position
            filterItemListener(filter.enName, position)
        }
    }

    fun setChecked(position: Int) {
        lastCheckedPosition = position
    }

}
