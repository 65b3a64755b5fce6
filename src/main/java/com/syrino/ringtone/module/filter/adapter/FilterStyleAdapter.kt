/*
 * Shows a list of filter groups, titling each row with the group's Chinese or English name
 * according to the system language and filling the row with one inflated tile per sub-filter,
 * whose image Glide loads. When a tile is tapped, the adapter stores the row position and
 * sub-filter English name as the checked pair and passes the group and sub-filter English names to
 * the listener. It then hides the check mark on every collected tile and shows it on the tapped
 * one. On rebind, only the tile matching the stored pair gets its mark back.
 */
package com.syrino.ringtone.module.filter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syrino.ringtone.R
import com.syrino.ringtone.model.filter.MYFilterEx
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView

class FilterStyleAdapter(private val playCtrlViewModel: PlayCtrlViewModel, private val filterItemListener: (String, String) -> Unit) :
    ListAdapter<MYFilterEx, FilterStyleAdapter.FilterViewHolder>(diffCallback) {
    private lateinit var mContext: Context
    // Every inflated filter item, so the check mark can be cleared across all rows
    private var collectFilterViews = mutableListOf<View>()
    /**
     * Row position paired with sub-filter English name; a first value of -1 matches no adapter
     * position, so nothing starts checked.
     */
    private var currentCheckedFilter: Pair<Int, String> = Pair(-1, "")

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterStyle: TextView? = itemView.findViewById(R.id.filterStyle)
        val filterContainer: LinearLayout? = itemView.findViewById(R.id.filterContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // Binding and tile inflation both use this context, which RecyclerView guarantees is set
        // because holders are created before they are bound.
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_filter_list, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        LogUtils.d("onBindViewHolder $position $currentCheckedFilter")
        // Holders are kept out of the recycle pool; initFilters only appends tiles to
        // filterContainer, so a reused holder would still carry the tiles of its earlier row.
        holder.setIsRecyclable(false)
        val filtersEx = getItem(position)
        // Only "zh" and "en" are handled; for any other language code the row's title and tiles
        // stay unset.
        when (LanguageUtils.getSystemLanguage(mContext)) {
            "zh" -> initFilters(holder, filtersEx, position)
            "en" -> initFilters(holder, filtersEx, position, false)
        }
    }


    private fun initFilters(
        holder: FilterViewHolder,
        filterEx: MYFilterEx,
        position: Int,
        isCn: Boolean = true
    ) {
        if (isCn) {
            holder.filterStyle?.text = filterEx.cnName
        } else {
            holder.filterStyle?.text = filterEx.enName
        }
        // An empty subFilters list leaves the row's container without tiles.
        for (filter in filterEx.subFilters) {
            // Inflated without a parent, so the layout params set below are the ones used when the
            // tile is added to the container.
            val filterView = LayoutInflater.from(mContext).inflate(R.layout.item_filter, null, false)
            if (!collectFilterViews.contains(filterView)) {
                collectFilterViews.add(filterView)
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            lp.setMargins(
                PxUtils.dip2px(mContext, 10f),
                PxUtils.dip2px(mContext, 10f),
                PxUtils.dip2px(mContext, 10f),
                PxUtils.dip2px(mContext, 10f)
            )
            filterView.layoutParams = lp
            if (isCn) {
                filterView.findViewById<TextView>(R.id.filterTitle).text = filter.cnName
            } else {
                filterView.findViewById<TextView>(R.id.filterTitle).text = filter.enName
            }
            Glide.with(mContext)
                .load(filter.bgUrl)
                .centerCrop()
                .into(filterView.findViewById<RoundSimpleDraweeView>(R.id.filterImage))

            // Both parts must match, so same-named sub-filters in other rows stay unmarked; for
            // example, a stored pair of (2, X) marks only tile X in row 2.
            if (currentCheckedFilter.first == position && currentCheckedFilter.second == filter.enName) {
                filterView.findViewById<AppCompatImageView>(R.id.filterCheck).visibility =
                    View.VISIBLE
            }

            filterView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Uses the position captured when the row was bound, not a position looked up
                    // at click time.
                    currentCheckedFilter = Pair(position, filter.enName)
                    filterItemListener.invoke(filterEx.enName, filter.enName)
                    // Must run before the mark is shown, because the tapped tile is also in
                    // collectFilterViews and would otherwise be hidden again.
                    clearAllCheckedState()
                    filterView.findViewById<AppCompatImageView>(R.id.filterCheck).visibility =
                        View.VISIBLE
                }
            })
            holder.filterContainer?.addView(filterView)
        }
    }

    /**
     * Acts on every tile inflated so far, across all rows.
     */
    private fun clearAllCheckedState() {
        for (it in collectFilterViews) {
            it.findViewById<AppCompatImageView>(R.id.filterCheck).visibility = View.GONE
        }
    }

    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<MYFilterEx>() {
            override fun areItemsTheSame(oldItem: MYFilterEx, newItem: MYFilterEx): Boolean {
                // Two groups that share an English name count as the same item.
                return oldItem.enName == newItem.enName
            }

            override fun areContentsTheSame(oldItem: MYFilterEx, newItem: MYFilterEx): Boolean {
                // Uses MYFilterEx's equals, so any field that equals compares triggers a rebind.
                return oldItem == newItem
            }
        }
    }
}
