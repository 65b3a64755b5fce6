/*
 * Drives a RecyclerView in which position 0 is a swiping banner of filters and every later
 * position is a titled row of filter tiles built from MYFilterEx data. initData swaps in the lists
 * and redraws, and onBindViewHolder sends each position to initBanner or initFilters with Chinese
 * or English names picked by the system language. Both paths record their tile and page views in
 * collectFilterViews, so a tap can hide every check mark before showing the tapped one. The
 * selection is kept as an adapter position plus English name, which lets a rebound row show its
 * check mark again. Taps reach filterItemListener as a style name and a filter name.
 */
package com.syrino.ringtone.module.filter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syrino.ringtone.R
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.model.filter.MYFilterEx
import com.syrino.ringtone.module.filter.FilterBannerInfo
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.entity.BaseBannerInfo

/**
 * getItemViewType gives position 0 this type and every other position NORMAL_TYPE.
 */
private const val BANNER_TYPE = 1
private const val NORMAL_TYPE = 2

class NewFilterAdapter(private val filterItemListener: (String, String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder, which RecyclerView runs before any bind, so the
     * bind methods can read it.
     */
    private lateinit var mContext: Context
    private var filterExList: List<MYFilterEx> = emptyList()
    /**
     * Indexed by banner page number in the banner click handler, not by adapter position.
     */
    private var filterStyleList: List<String> = emptyList()
    /**
     * Holds filter views and banner page views, dropping detached ones as rows and banner pages
     * load, so that clearAllCheckedState can hide each check mark.
     */
    private var collectFilterViews: MutableList<View> = mutableListOf()

    /**
     * The -1 matches no adapter position, so no tile shows a check mark until one is tapped.
     */
    private var currentCheckedFilter: Pair<Int, String> = -1 to ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        return if (viewType == BANNER_TYPE) {
            val holderView =
                LayoutInflater.from(mContext).inflate(R.layout.item_filter_banner_list, parent, false)
            BannerHolder(holderView)
        } else {
            val holderView =
                LayoutInflater.from(mContext).inflate(R.layout.item_filter_list, parent, false)
            NormalHolder(holderView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filterEx = filterExList[position]
        if (getItemViewType(position) == BANNER_TYPE) {
            initBanner(holder as BannerHolder, filterEx.subFilters, position)
        } else {
            // Only "zh" and "en" lead to initFilters; for any other language the row's views are
            // left as they were.
            when (LanguageUtils.getSystemLanguage(mContext)) {
                "zh" -> {
                    initFilters(holder as NormalHolder, filterEx, position)
                }
                "en" -> {
                    initFilters(holder as NormalHolder, filterEx, position, false)
                }
            }
        }
    }

    override fun getItemCount() = filterExList.size

    /**
     * The first entry of list becomes the banner, so its subFilters supply the banner pages.
     */
    fun initData(list: List<MYFilterEx>, styleList: List<String>) {
        filterExList = list
        filterStyleList = styleList
        notifyDataSetChanged()
    }

    private fun initBanner(holder: BannerHolder, hotFilters: List<MYFilter>, position: Int) {
        val banner = mutableListOf<BaseBannerInfo>()
        when (LanguageUtils.getSystemLanguage(mContext)) {
            "zh" -> {
                hotFilters.forEach { filter ->
                    banner.add(FilterBannerInfo(filter.cnName, filter.enName, filter.bgUrl))
                }
            }
            "en" -> {
                hotFilters.forEach { filter ->
                    banner.add(FilterBannerInfo(filter.enName, filter.enName, filter.bgUrl))
                }
            }
        }

        // Takes collected views that are still children of this banner out of it before new pages
        // are set.
        collectFilterViews.forEach { view ->
            if (holder.hotFilterBanner?.indexOfChild(view) != -1) {
                holder.hotFilterBanner?.removeView(view)
            }
        }
        LogUtils.d("初始化Banner：${hotFilters.toTypedArray().contentToString()} ${banner.toTypedArray().contentToString()}")
        holder.hotFilterBanner?.setBannerData(R.layout.item_filter_banner, banner)
        // Called for each page view the banner shows; after filling title and image it prunes
        // views that have no parent and adds this page, so clearAllCheckedState can reach it.
        holder.hotFilterBanner?.loadImage { banner, model, view, position ->
            val bannerInfo = model as FilterBannerInfo

            val bannerTV = view.findViewById<TextView>(R.id.bannerTV)
            val bannerSDV = view.findViewById<RoundSimpleDraweeView>(R.id.bannerSDV)
            bannerTV.text = bannerInfo.title
            Glide.with(mContext).load(bannerInfo.xBannerUrl).centerCrop().into(bannerSDV)

            collectFilterViews.removeAll { it.parent == null }
            if (!collectFilterViews.contains(view)) {
                collectFilterViews.add(view)
            }
        }
        // Copied outside the click lambda because the lambda's own position parameter, the page
        // index, shadows it.
        val bannerPosition = position
        holder.hotFilterBanner?.setOnItemClickListener { _, model, view, position ->
            val bannerInfo = model as FilterBannerInfo

            // Marks are cleared both before and after the listener call, so only the tapped page's
            // mark ends up visible.
            clearAllCheckedState()
            // The banner's adapter position is stored here, not the page index. The !! throws if
            // enName is null.
            currentCheckedFilter = bannerPosition to bannerInfo.enName!!
            // Here position is the page index; tapping the third page reads filterStyleList[2],
            // and an index past the list's end throws.
            filterItemListener.invoke(filterStyleList[position], bannerInfo.enName!!)

            clearAllCheckedState()
            val filterCheck = view.findViewById<AppCompatImageView>(R.id.filterCheck)
            filterCheck.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds a row from scratch: each subFilter gets a newly inflated tile with margins by
     * place, a title in the chosen language, its image and a click handler.
     */
    private fun initFilters(
        holder: NormalHolder,
        filterEx: MYFilterEx,
        position: Int,
        isCn: Boolean = true
    ) {
        if (isCn) {
            holder.filterStyle?.text = filterEx.cnName
        } else {
            holder.filterStyle?.text = filterEx.enName
        }

        // Must come before the prune below: once removed, the old tiles have no parent and are
        // dropped from collectFilterViews.
        holder.filterContainer?.removeAllViews()
        collectFilterViews.removeAll { it.parent == null }
        filterEx.subFilters.forEach { filter ->
            val filterView = LayoutInflater.from(mContext).inflate(R.layout.item_filter, null, false)
            if (!collectFilterViews.contains(filterView)) {
                collectFilterViews.add(filterView)
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // indexOf returns the first equal entry, so duplicate filters get the first one's
            // margins. With three filters, index 0 gets 20dp left and 10dp right, index 2 gets
            // 10dp left and 20dp right, and index 1 gets 10dp on both sides; all get 16dp bottom.
            // A single filter matches the first branch.
            when (filterEx.subFilters.indexOf(filter)) {
                0 -> {
                    params.setMargins(
                        PxUtils.dip2px(mContext, 20f),
                        PxUtils.dip2px(mContext, 0f),
                        PxUtils.dip2px(mContext, 10f),
                        PxUtils.dip2px(mContext, 16f)
                    )
                }
                filterEx.subFilters.size - 1 -> {
                    params.setMargins(
                        PxUtils.dip2px(mContext, 10f),
                        PxUtils.dip2px(mContext, 0f),
                        PxUtils.dip2px(mContext, 20f),
                        PxUtils.dip2px(mContext, 16f)
                    )
                }
                else -> {
                    params.setMargins(
                        PxUtils.dip2px(mContext, 10f),
                        PxUtils.dip2px(mContext, 0f),
                        PxUtils.dip2px(mContext, 10f),
                        PxUtils.dip2px(mContext, 16f)
                    )
                }
            }
            filterView.layoutParams = params

            if (isCn) {
                filterView.findViewById<TextView>(R.id.filterTitle).text = filter.cnName
            } else {
                filterView.findViewById<TextView>(R.id.filterTitle).text = filter.enName
            }

            Glide.with(mContext).load(filter.bgUrl).centerCrop()
                .into(filterView.findViewById<RoundSimpleDraweeView>(R.id.filterImage))

            // The mark comes back only when both the row position and the English name match the
            // stored selection.
            if (currentCheckedFilter.first == position && currentCheckedFilter.second == filter.enName) {
                val filterCheck = filterView.findViewById<AppCompatImageView>(R.id.filterCheck)
                filterCheck.visibility = View.VISIBLE
            }

            // The selection is stored and reported first, then every mark is hidden and only this
            // tile's mark is shown.
            filterView.setOnClickListener {
                currentCheckedFilter = position to filter.enName
                filterItemListener.invoke(filterEx.enName, filter.enName)

                clearAllCheckedState()
                filterView.findViewById<AppCompatImageView>(R.id.filterCheck).visibility = View.VISIBLE
            }
            holder.filterContainer?.addView(filterView)
        }
    }

    /**
     * Each collected view needs a filterCheck child; if findViewById returns null, setting
     * visibility throws.
     */
    private fun clearAllCheckedState() {
        collectFilterViews.forEach { view ->
            view.findViewById<AppCompatImageView>(R.id.filterCheck).visibility = View.GONE
        }
        clearBannerCheckedState()
    }

    private fun clearBannerCheckedState() {
        // TODO 轮播图的取消点击状态
    }

    /**
     * Only the first position is the banner, so the list is expected to hold the banner entry
     * first.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            BANNER_TYPE
        } else {
            NORMAL_TYPE
        }
    }

    /**
     * The lookups run once per holder; they may return null, which is why callers use safe calls.
     */
    class NormalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterStyle = itemView.findViewById<TextView>(R.id.filterStyle)
        val filterContainer = itemView.findViewById<LinearLayout>(R.id.filterContainer)
    }

    class BannerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hotFilterBanner = itemView.findViewById<XBanner>(R.id.filterBanner)
    }
}
