/*
 * Shows PepperWork items as playlist rows with title, formatted heat, author and a divider that is
 * hidden on the last row. Rows are matched by workId and then compared by full equality, so a new
 * list only rebinds rows that changed. setCurrentState stores the work to highlight and rebinds
 * every row, and the matching title is then drawn in the primary color. Tapping a row reports
 * ITEM, and tapping the close button or its layout reports REMOVE, each with the bound work and
 * its position, through the constructor callback.
 */
package com.syrino.ringtone.module.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.NumberUtils

class PlaylistRecyclerAdapter(private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit) :
    ListAdapter<PepperWork, PlaylistRecyclerAdapter.ViewHolder>(diffCallback) {

    /**
     * Set in onCreateViewHolder, which always runs before any bind, so refreshHighlightState can
     * read it.
     */
    private lateinit var mContext: Context

    /**
     * A value of -1 means no row is highlighted.
     */
    private var workId: Long = -1

    /**
     * Left empty because the payload overload below does all the binding, and its super call lands
     * here.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    /**
     * Payloads are not inspected, so every bind redraws the whole row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        val curWork = getItem(position)
        holder.pepperWork = curWork
        holder.title.text = curWork.workName
        holder.heat.text = NumberUtils.getFormatHeatString(curWork.heat)
        holder.author.text = curWork.accountName
        refreshHighlightState(holder, curWork)
        // With 5 items, only position 4 hides its divider. The divider is nullable because the
        // layout may not contain it.
        if (position == currentList.size - 1) {
            holder.playlistDivider?.visibility = View.GONE
        } else {
            holder.playlistDivider?.visibility = View.VISIBLE
        }
    }

    fun setCurrentState(workId: Long, position: Int) {
        // Full refresh so every row re-evaluates its highlight
        this.workId = workId
        notifyDataSetChanged()
    }

    private fun refreshHighlightState(holder: ViewHolder, pepperWork: PepperWork) {
        // With workId 42, only rows whose workId is 42 get the primary color. Every other row is
        // reset, because recycled views keep their old color.
        if (workId != -1L && pepperWork.workId == workId) {
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        } else {
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.colorPlaylistTitle))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val item =
            LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
        return ViewHolder(item, addItemChildClickListener)
    }

    class ViewHolder(itemView: View, addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Stays null until the first bind, so a click before that does nothing.
         */
        var pepperWork: PepperWork? = null
        val title: TextView = itemView.findViewById(R.id.title)
        val close: AppCompatImageButton = itemView.findViewById(R.id.close)
        val closeLayout: LinearLayout = itemView.findViewById(R.id.closeLayout)
        val heat: TextView = itemView.findViewById(R.id.heat)
        val author: TextView = itemView.findViewById(R.id.author)
        val playlistDivider: View? = itemView.findViewById(R.id.playlistDivider)

        init {
            itemView.setOnClickListener {
                // layoutPosition is read when the click happens, so it reflects the row's current
                // place.
                pepperWork?.let { work ->
                    addItemChildClickListener(work, layoutPosition, ViewType.ITEM)
                }
            }
            close.setOnClickListener {
                pepperWork?.let { work ->
                    addItemChildClickListener(work, layoutPosition, ViewType.REMOVE)
                }
            }
            closeLayout.setOnClickListener {
                pepperWork?.let { work ->
                    addItemChildClickListener(work, layoutPosition, ViewType.REMOVE)
                }
            }
        }
    }

    companion object {
        /**
         * Rows with the same workId count as the same item. They are rebound only when equals
         * reports a change.
         */
        val diffCallback = object : DiffUtil.ItemCallback<PepperWork>() {
            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem.workId == newItem.workId
            }

            override fun areContentsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem == newItem
            }
        }
    }
}
