/*
 * Shows a paged list of PepperWork items as rows with title, heat, author, cover and tag chips in
 * the system language, and switches each row between a collapsed and an expanded look depending on
 * whether its work is the current track. onCreateViewHolder inflates rows and captures the Context
 * that every bind and layout method later reads. All binding happens in the payload-aware
 * onBindViewHolder, which ends by calling setPlayState; that in turn picks showNormalLayout or
 * showExpandLayout from nowPlaying and playing. Each ViewHolder remembers its bound work and
 * reports clicks on the row, cover, play button and more button to the constructor callback with a
 * ViewType and position.
 */
package com.syrino.ringtone.module.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.NumberUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.widget.RoundSimpleDraweeView

/**
 * 通用 PagedListAdapter
 * @param addItemChildClickListener 点击事件分发回调
 */
open class BasePagedListAdapter(private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit) :
    PagedListAdapter<PepperWork, RecyclerView.ViewHolder>(PepperWorkDiffCallback) {

    /**
     * Assigned only in onCreateViewHolder, so binding and the layout helpers must not run before
     * at least one holder has been created, or this lateinit read throws.
     */
    protected lateinit var mContext: Context

    /**
     * PagedListAdapter 是异步加载的，这里会根据 DiffUtil.ItemCallback 的判定来决定是全量刷新还是增量刷新
     */
    companion object {
        val PepperWorkDiffCallback = object : DiffUtil.ItemCallback<PepperWork>() {
            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                // Rows are matched by workId alone, so a work whose other fields changed is
                // treated as the same row and goes on to the content check below.
                return oldItem.workId == newItem.workId
            }

            override fun areContentsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                // Relies on PepperWork's equals; when it returns false the row is rebound in
                // place.
                return oldItem == newItem
            }
        }

    }

    /**
     * 是否处于播放中
     */
    var playing = false
        set(value) {
            field = value
            // A full refresh rebinds every row without a payload, so text, cover and chips are
            // rebuilt along with the play state.
            notifyDataSetChanged()
        }

    /**
     * 现在正在播放的音乐文件ID
     */
    var nowPlaying = -1L

    /**
     * Overriding the payload form means RecyclerView calls this method for every bind; the
     * two-argument overload below is left empty.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is ViewHolder) {
            // If position is not below the snapshot's count, item becomes null and the holder is
            // left untouched.
            val item = currentList?.run {
                //判断position有效性防止越界异常
                if (position < snapshot().count()) {
                    getItem(position)
                } else null
            }
            item?.run {
                // Stored on the holder so its click listeners report the work that is currently
                // bound, not the one from before recycling.
                holder.pepperWork = this
                // With any payload, text, cover, alpha and chips keep their old values; only the
                // first payload is read, and "play" triggers setPlayState here in addition to the
                // call at the end.
                if (payloads.isNotEmpty()) {
                    val payload = payloads[0]
                    if (payload is String) {
                        when (payload) {
                            "play" -> {
                                setPlayState(holder, this)
                            }
                        }
                    }
                } else {
                    holder.title.text = workName
                    holder.heat.text = NumberUtils.getFormatHeatString(heat)
                    holder.author.text = accountName
                    holder.coverImage.setImageURI(coverUrls.thumb)
                    //如果为已经删除的音乐作品则标题和图像变暗
                    if (deleted) {
                        holder.title.alpha = 0.5f
                        holder.coverImage.alpha = 0.5f
                    } else {
                        // Reset needed because a recycled holder may still carry 0.5 alpha from a
                        // deleted work.
                        holder.title.alpha = 1f
                        holder.coverImage.alpha = 1f
                    }
                    // Manually dump tags to the ChipGroup
                    holder.tagContainer.removeAllViews()
                    // The container was just emptied, so any language other than "zh" or "en"
                    // leaves the row with no chips.
                    when (LanguageUtils.getSystemLanguage(mContext)) {
                        "zh" -> {
                            subTags.filter {
                                // Keeps only tags whose "cn" value is present and non-empty; for
                                // tags with "cn" values "A" and "", one chip is added.
                                it["cn"] != null && it["cn"]!!.isNotEmpty()
                            }.forEach {
                                val chip = Chip(mContext)
                                // The tag text is inserted into the publish_tag_chip_text format
                                // string.
                                chip.text = mContext.resources.getString(R.string.publish_tag_chip_text, it["cn"])
                                chip.setTextColor(ContextCompat.getColor(mContext, R.color.colorChipText))
                                chip.chipBackgroundColor = ContextCompat.getColorStateList(mContext, R.color.colorWhite)
                                holder.tagContainer.addView(chip)
                            }
                        }
                        "en" -> {
                            // Same filtering as the "zh" branch, using the "en" value of each tag.
                            subTags.filter {
                                it["en"] != null && it["en"]!!.isNotEmpty()
                            }.forEach {
                                val chip = Chip(mContext)
                                chip.text = mContext.resources.getString(R.string.publish_tag_chip_text, it["en"])
                                chip.setTextColor(ContextCompat.getColor(mContext, R.color.colorChipText))
                                chip.chipBackgroundColor = ContextCompat.getColorStateList(mContext, R.color.colorWhite)
                                holder.tagContainer.addView(chip)
                            }

                        }
                    }

                }
                // Runs on both the payload and the full-bind path, so the row's look always
                // follows nowPlaying and playing after any bind.
                setPlayState(holder, this)
            }// End of item?.run
        }
    }

    open fun setPlayState(holder: ViewHolder, work: PepperWork) {
        // Example: with nowPlaying 42 and playing true, the row with workId 42 is PLAYING and the
        // rest DEFAULT; with playing false that row is PAUSED. At the initial -1, only a work
        // whose workId is -1 would match.
        val state = if (work.workId == nowPlaying) {
            if (playing) HolderState.PLAYING else HolderState.PAUSED
        } else {
            HolderState.DEFAULT
        }

        when (state) {
            HolderState.DEFAULT -> {
                showNormalLayout(holder)
            }
            HolderState.PAUSED -> {
                //展开布局
                showExpandLayout(holder)
                // The paused state shows the play icon, while the playing state shows the pause
                // icon.
                holder.avatarPlayState.setImageResource(R.drawable.ic_play_24px_dark)
            }
            HolderState.PLAYING -> {
                //展开布局
                showExpandLayout(holder)
                holder.avatarPlayState.setImageResource(R.drawable.ic_pause_white_24dp)
            }
        }
    }

    /**
     * 展开布局
     */
    private fun showExpandLayout(holder: ViewHolder) {
        // Each view property set here is set back in showNormalLayout, which keeps recycled
        // holders from carrying an expanded look into a collapsed row.
        holder.avatarPlayState.visibility = View.VISIBLE
        holder.tagContainer.visibility = View.VISIBLE
        //插入边距
        holder.chipGroupLayout.setPadding(
            PxUtils.dip2px(mContext, 0f),
            PxUtils.dip2px(mContext, 14f),
            PxUtils.dip2px(mContext, 12f),
            PxUtils.dip2px(mContext, 12f)
        )
        // The padding values are in dp, converted to pixels by PxUtils for the current display.
        holder.chipGroupLayout.visibility = View.VISIBLE
        holder.musicItem.setBackgroundResource(R.drawable.bg_discovery_music_selected)
        // 标题变白
        holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
        //作者变白
        holder.author.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
            alpha = 0.7f
        }
        //热度变白
        holder.heat.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
            alpha = 0.7f
        }
        holder.heatIcon.apply {
            setImageResource(R.drawable.ic_hot_16px_dark)
            alpha = 0.7f
        }
        //MoreButton变白
        holder.moreButton.setBackgroundResource(R.drawable.ic_more_24px_dark)
    }

    /**
     * 普通布局
     */
    private fun showNormalLayout(holder: ViewHolder) {
        holder.avatarPlayState.visibility = View.GONE
        holder.tagContainer.visibility = View.GONE
        holder.chipGroupLayout.visibility = View.GONE
        // Resource id 0 removes the background that showExpandLayout set.
        holder.musicItem.setBackgroundResource(0)
        holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.colorMusicItemTitle))
        holder.author.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.colorMusicItemTitle))
            alpha = 0.5f
        }
        holder.heat.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.colorMusicItemTitle))
            alpha = 0.5f
        }
        holder.heatIcon.apply {
            setImageResource(R.drawable.ic_hot_16px_light)
            alpha = 0.5f
        }
        holder.moreButton.setBackgroundResource(R.drawable.ic_more_24px_light)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Taken from the parent so chips, colors and dp conversions use the RecyclerView's own
        // Context.
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.item_base_music_view, parent, false
            ), addItemChildClickListener
        )
    }


    /**
     * Never called by RecyclerView here, because the payload overload above is overridden.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // No-op
    }

    class ViewHolder(itemView: View, addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up as RoundSimpleDraweeView but exposed through its SimpleDraweeView type.
         */
        val coverImage: SimpleDraweeView = itemView.findViewById<RoundSimpleDraweeView>(R.id.coverImage)
        val avatarPlayState: AppCompatImageButton = itemView.findViewById(R.id.avatarPlayState)
        val title: TextView = itemView.findViewById(R.id.title)
        val heat: TextView = itemView.findViewById(R.id.heat)
        val heatIcon: AppCompatImageView = itemView.findViewById(R.id.heatIcon)
        val author: TextView = itemView.findViewById(R.id.author)
        val moreButton: AppCompatImageButton = itemView.findViewById(R.id.moreButton)
        val tagContainer: ChipGroup = itemView.findViewById(R.id.tagContainer)
        val musicItem: ConstraintLayout = itemView.findViewById(R.id.musicItem)
        val chipGroupLayout: LinearLayout = itemView.findViewById(R.id.chipGroupLayout)

        /**
         * Null until the first bind; clicks before that are ignored by the listeners below.
         */
        var pepperWork: PepperWork? = null

        /**
         * Clicks on the row report ITEM, on the cover AVATAR, on the play button AVATAR_COVER and
         * on the more button MORE_ACTION, each with the holder's layoutPosition at click time.
         */
        init {
            itemView.setOnClickListener {
                pepperWork?.run {
                    addItemChildClickListener(this, layoutPosition, ViewType.ITEM)
                }
            }
            coverImage.setOnClickListener {
                pepperWork?.run {
                    addItemChildClickListener(this, layoutPosition, ViewType.AVATAR)
                }
            }
            avatarPlayState.setOnClickListener {
                pepperWork?.run {
                    addItemChildClickListener(this, layoutPosition, ViewType.AVATAR_COVER)
                }
            }
            moreButton.setOnClickListener {
                pepperWork?.run {
                    addItemChildClickListener(this, layoutPosition, ViewType.MORE_ACTION)
                }
            }
        }
    }
}
