/*
 * Renders a list of PepperWork items as music rows and reports taps on their parts to a single
 * callback. The ListAdapter uses diffCallback to decide which rows change. onBindViewHolder fills
 * the text, cover and language-specific tag chips, then setPlayState picks a normal or expanded
 * look by comparing each row's workId with nowPlaying and reading the playing flag. mContext is
 * set in onCreateViewHolder and is read by every bind and layout helper.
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
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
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
 * The callback receives the work, the holder's layout position and which part of the row was
 * tapped.
 */
open class BaseListAdapter(
    private val addItemChildClickListener:
        (work: PepperWork, position: Int, type: ViewType) -> Unit
) : ListAdapter<PepperWork, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Assigned on each onCreateViewHolder from the parent; RecyclerView always creates a holder
     * before binding it, so the bind and layout helpers can read it.
     */
    lateinit var mContext: Context

    /**
     * workId of the work whose row is drawn expanded; -1 marks no row. Assigning it does not
     * refresh any row, so rows only show the change on their next bind.
     */
    var nowPlaying = -1L

    /**
     * Every write rebinds all rows with no payload, so each visible row redraws in full and
     * setPlayState runs with the new value.
     */
    var playing = false
    set(value) {
        field = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext)
            .inflate(R.layout.item_base_music_view, parent, false)
            , addItemChildClickListener)
    }

    /**
     * The default three-argument onBindViewHolder delegates here, so this version is reached
     * through super below and does nothing; all binding happens in the payload overload.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // Binding is skipped if the position is beyond currentList, or if the item at that
        // position is null.
        if (holder is ViewHolder && position < currentList.size) {
            val item = getItem(position) ?: return
            // Stored before any view is touched, so the click listeners in ViewHolder report the
            // work now shown in this row.
            holder.pepperWork = item
            // An empty payload list means a full bind; a non-empty one skips text, cover and chips
            // and only refreshes the play state.
            if (payloads.isNullOrEmpty()) {
                //bind
                holder.title.text = item.workName
                holder.heat.text = NumberUtils.getFormatHeatString(item.heat)
                holder.author.text = item.accountName
                holder.coverImage.setImageURI(item.coverUrls.thumb)
                // Chips from the previous item bound to this recycled holder are cleared before
                // new ones are added.
                holder.tagContainer.removeAllViews()
                // Only "en" and "zh" add chips; for any other system language the container stays
                // empty. The "zh" branch reads the "cn" key of each tag map.
                when (LanguageUtils.getSystemLanguage(mContext)) {
                    "en" -> {
                        item.subTags.forEach {
                            // Tags with a missing or empty English label get no chip.
                            if (it["en"] != null && it["en"]!!.isNotEmpty()) {
                                val chip = Chip(mContext)
                                chip.text = mContext.resources.getString(
                                    R.string.publish_tag_chip_text,
                                    it["en"]
                                )
                                chip.setTextColor(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorChipText
                                    )
                                )
                                val colors = ContextCompat.getColorStateList(
                                    mContext, R.color.colorWhite
                                )
                                holder.tagContainer.addView(chip)
                            }
                        }
                    }
                    "zh" -> {
                        item.subTags.forEach {
                            // Same rule as the English branch, using the "cn" label.
                            if (it["cn"] != null && it["cn"]!!.isNotEmpty()) {
                                val chip = Chip(mContext)
                                chip.text = mContext.resources.getString(
                                    R.string.publish_tag_chip_text,
                                    it["cn"]
                                )
                                chip.setTextColor(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorChipText
                                    )
                                )
                                val colors = ContextCompat.getColorStateList(
                                    mContext, R.color.colorWhite
                                )
                                holder.tagContainer.addView(chip)
                            }
                        }
                    }
                }
            } else {
                // Only the first payload is checked, and only the string "play" is acted on.
                val payload = payloads[0]
                if (payload is String && payload == "play") {
                    //refresh
                    setPlayState(holder, item)
                }
            }
            // Runs on every bind, full or partial, so a recycled holder never keeps the look of
            // its previous item.
            setPlayState(holder, item)
        }
    }

    fun setPlayState(holder: ViewHolder, work: PepperWork) {
        // Example: nowPlaying is 42 and playing is false. A work with workId 42 becomes PAUSED and
        // shows the play icon; a work with workId 7 becomes DEFAULT.
        val state: HolderState = when {
            work.workId != nowPlaying -> {
                HolderState.DEFAULT
            }
            playing -> {
                HolderState.PLAYING
            }
            else -> {
                HolderState.PAUSED
            }
        }
        when (state) {
            HolderState.DEFAULT -> showNormalLayout(holder)
            HolderState.PLAYING -> {
                showExpandLayout(holder)
                holder.avatarPlayState.setImageResource(R.drawable.ic_pause_white_24dp)
            }
            HolderState.PAUSED -> {
                showExpandLayout(holder)
                holder.avatarPlayState.setImageResource(R.drawable.ic_play_24px_dark)
            }
        }
    }

    /**
     * Shows the play button and the tags, pads the chip row, sets the selected background, turns
     * the text white at 70% alpha for author and heat, and switches to the dark heat and
     * more-button icons.
     */
    private fun showExpandLayout(holder: ViewHolder) {
        holder.avatarPlayState.visibility = View.VISIBLE
        holder.tagContainer.visibility = View.VISIBLE
        holder.chipGroupLayout.setPadding(
            PxUtils.dip2px(mContext, 0f),
            PxUtils.dip2px(mContext, 14f),
            PxUtils.dip2px(mContext, 12f),
            PxUtils.dip2px(mContext, 12f)
        )
        holder.musicItem.setBackgroundResource(R.drawable.bg_discovery_music_selected)
        holder.title.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorWhite
            )
        )
        holder.author.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorWhite
            )
        )
        holder.author.alpha = 0.7f
        holder.heat.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorWhite
            )
        )
        holder.heat.alpha = 0.7f
        holder.heatIcon.setImageResource(R.drawable.ic_hot_16px_dark)
        holder.heatIcon.alpha = 0.7f

        holder.heat.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorWhite
            )
        )
        holder.heatIcon.setImageResource(R.drawable.ic_hot_16px_dark)
        holder.heatIcon.alpha = 0.7f

        holder.moreButton.setBackgroundResource(R.drawable.ic_more_24px_dark)
    }

    /**
     * Undoes the expanded look: hides the play button and tags, clears the background and uses the
     * title color at 50% alpha. The chip row padding set by showExpandLayout is left as it was.
     */
    private fun showNormalLayout(holder: ViewHolder) {
        holder.avatarPlayState.visibility = View.GONE
        holder.tagContainer.visibility = View.GONE
        holder.musicItem.setBackgroundResource(0)
        holder.title.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorMusicItemTitle
            )
        )
        holder.author.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorMusicItemTitle
            )
        )
        holder.author.alpha = 0.5f
        holder.heat.setTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorMusicItemTitle
            )
        )
        holder.heat.alpha = 0.5f
        holder.heatIcon.setImageResource(R.drawable.ic_hot_16px_light)
        holder.heatIcon.alpha = 0.5f
        holder.moreButton.setBackgroundResource(R.drawable.ic_more_24px_light)
    }

    /**
     * Looks up the row's child views once and attaches click listeners that pass the bound work to
     * the adapter's callback.
     */
    class ViewHolder(
        itemView: View, addItemChildClickListener:
            (work: PepperWork, position: Int, type: ViewType) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Null until the first bind. While it is null, the listeners below do nothing.
         */
        var pepperWork: PepperWork? = null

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

        init {
            // A tap on the row reports ITEM, a tap on the cover reports AVATAR, the play button
            // reports AVATAR_COVER and the more button reports MORE_ACTION. Each reports
            // layoutPosition at the moment of the tap.
            itemView.setOnClickListener {
                pepperWork?.let { it1 ->
                    addItemChildClickListener(
                        it1, layoutPosition, ViewType.ITEM
                    )
                }
            }
            coverImage.setOnClickListener {
                pepperWork?.let { it1 ->
                    addItemChildClickListener(
                        it1, layoutPosition, ViewType.AVATAR
                    )
                }
            }
            avatarPlayState.setOnClickListener {
                pepperWork?.let { it1 ->
                    addItemChildClickListener(
                        it1, layoutPosition, ViewType.AVATAR_COVER
                    )
                }
            }
            moreButton.setOnClickListener {
                pepperWork?.let { it1 ->
                    addItemChildClickListener(
                        it1, layoutPosition, ViewType.MORE_ACTION
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Items are matched by workId. Contents are compared with PepperWork's equals, so a
         * matched work whose equals result changes is rebound.
         */
        val diffCallback: DiffUtil.ItemCallback<PepperWork> = object : DiffUtil.ItemCallback<PepperWork>() {
            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem.workId == newItem.workId
            }

            override fun areContentsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem == newItem
            }
        }
    }
}
