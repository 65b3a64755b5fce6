/*
 * Extends the shared paged adapter with one footer row after the last loaded work, shown only when
 * the list has at least one work. The overridden count adds that row, getItemViewType tags its
 * position, and onCreateViewHolder inflates a footer holder for it. Every other position goes to
 * BasePagedListAdapter. When the footer is bound, it receives the last loaded work. Its three
 * entries each report a click to the shared callback with that work and a footer ViewType of their
 * own.
 */
package com.syrino.ringtone.module.discovery.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

/**
 * View type that getItemViewType returns for the trailing footer and that onCreateViewHolder
 * matches.
 */
const val ITEM_FOOTER_HOTTEST = -1

class HottestPagedListAdapter(private val addItemChildClickListener: (item: PepperWork, position: Int, viewType: ViewType) -> Unit) :
    BasePagedListAdapter(addItemChildClickListener) {

    override fun getItemViewType(position: Int): Int {
        return when {
            // itemCount is the overridden count, which already includes the footer; with 10 works
            // there are 11 rows, and position 10 is the footer.
            itemCount > 0 && position == itemCount - 1 -> ITEM_FOOTER_HOTTEST
            else -> super.getItemViewType(position)
        }
    }

    /**
     * An empty list gets no footer, so a count of 0 stays 0 rather than becoming 1.
     */
    override fun getItemCount() = if (super.getItemCount() > 0) super.getItemCount() + 1 else super.getItemCount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_FOOTER_HOTTEST -> {
                // This branch bypasses super.onCreateViewHolder, so mContext is taken from the
                // parent here.
                mContext = parent.context
                FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_footer_music_list, parent, false),addItemChildClickListener)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * RecyclerView binds rows through this payload form, so routing the footer here handles both
     * full and partial rebinds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (holder) {
            is FooterViewHolder -> {
                // The footer sits one past the last work, so position - 1 is that work; with 10
                // works, the footer at 10 reads work 9. If the paged item is not loaded yet, the
                // holder keeps its earlier work.
                val item = getItem(position - 1) ?: return
                holder.pepperWork = item
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    class FooterViewHolder(itemView: View,addItemChildClickListener: (item: PepperWork, position: Int, viewType: ViewType) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val firstFooterLayout = itemView.findViewById<LinearLayout>(R.id.firstFooterLayout)
        val secondFooterLayout = itemView.findViewById<LinearLayout>(R.id.secondFooterLayout)
        val thirdFooterLayout = itemView.findViewById<LinearLayout>(R.id.thirdFooterLayout)

        val firstIcon = itemView.findViewById<AppCompatImageView>(R.id.firstIcon)
        val firstTitle = itemView.findViewById<TextView>(R.id.firstTitle)

        val secondIcon = itemView.findViewById<AppCompatImageView>(R.id.secondIcon)
        val secondTitle = itemView.findViewById<TextView>(R.id.secondTitle)

        val thirdIcon = itemView.findViewById<AppCompatImageView>(R.id.thirdIcon)
        val thirdTitle = itemView.findViewById<TextView>(R.id.thirdTitle)

        /**
         * Null until the first bind; the click handlers check it, so a tap before binding sends
         * nothing.
         */
        var pepperWork: PepperWork? = null

        /**
         * The three entries are fixed per holder, so their icons and titles are set once here
         * rather than on each bind.
         */
        init {
            firstIcon?.setImageResource(R.drawable.ic_editor_rating)
            firstTitle?.text = "编辑精选"
            secondIcon?.setImageResource(R.drawable.ic_daily_recommend)
            secondTitle?.text = "每日推荐"
            thirdIcon?.setImageResource(R.drawable.ic_look_around)
            thirdTitle?.text = "随便看看"

            firstFooterLayout?.setOnClickListener {
                pepperWork?.let {
                    // layoutPosition is the footer's own row, not the index of the work, so with
                    // 10 works the callback gets position 10.
                    addItemChildClickListener(it, layoutPosition, ViewType.FOOTER_EDITOR)
                }
            }
            secondFooterLayout?.setOnClickListener {
                pepperWork?.let {
                    addItemChildClickListener(it, layoutPosition, ViewType.FOOTER_RECOMMEND)
                }
            }
            thirdFooterLayout?.setOnClickListener {
                pepperWork?.let {
                    addItemChildClickListener(it, layoutPosition, ViewType.FOOTER_LOOK_AROUND)
                }
            }
        }
    }
}
