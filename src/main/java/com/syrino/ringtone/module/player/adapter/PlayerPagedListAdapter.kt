/*
 * Presents pages of works as player items through a PagedListAdapter. Playback progress, play
 * state and spectrum data are held in adapter fields and pushed to single rows with
 * notifyItemChanged payloads. The refresh methods write those fields first; onBindViewHolder then
 * applies only the part named by the payload, or does a full bind when there is none. Each full
 * bind installs a seek bar listener that mirrors drag progress onto an expanded bar, publishes
 * isSeekBarDragging and seeks on release. Favorite status is fetched on each bind and applied once
 * per state, adjusting the shown collect count locally.
 */
package com.syrino.ringtone.module.player.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.common.viewmodel.FavoriteViewModel
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.player.CustomHiFiVisualizer
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.widget.RoundCornerSeekBar

/**
 * The seek bar scale: progress is a percentage of currentTotalDuration. With a total of 200000 and
 * progress 25, the seek target is 50000.
 */
const val MAX_PROGRESS = 100

class PlayerPagedListAdapter(
    private val playCtrlViewModel: PlayCtrlViewModel,
    private val favoriteViewModel: FavoriteViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit
) :
    PagedListAdapter<PepperWork, PlayerPagedListAdapter.PlayerViewHolder>(
        diffCallback
    ) {

    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<PepperWork>() {
            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean =
                oldItem.workId == newItem.workId

            override fun areContentsTheSame(
                oldItem: PepperWork, newItem: PepperWork
            ): Boolean =
                oldItem == newItem
        }
    }

    /**
     * Set in onCreateViewHolder and needed by every bind helper.
     */
    private lateinit var mContext: Context
    var nowPlaying: Long = -1
    /**
     * The last progress and times passed to refreshPlayProgress, read back on "playProgress"
     * binds. The seek bar listener also overwrites currentProgress.
     */
    private var currentProgress: Int = -1
    private var currentDuration: Long = 0L
    private var currentTotalDuration: Long = 0L
    private var backgroundUrl = ""
    private var visualizeData: ByteArray? = null
    /**
     * Set to true when a drag starts and to false when it ends; exposed read-only as
     * isSeekBarDragging. postValue delivers each change on the main thread later, not at once.
     */
    private val _isSeekBarDragging = MutableLiveData(false)
    private var isPlaying: Boolean = true

    val isSeekBarDragging: LiveData<Boolean> = _isSeekBarDragging

    protected val favMap = HashMap<Int, Boolean>()

    /**
     * Each assignment calls notifyDataSetChanged, so every visible row gets a full bind.
     */
    var playing: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        mContext = parent.context
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_player_page, parent, false)

        return PlayerViewHolder(itemView, addItemChildClickListener)
    }

    /**
     * Rows with no loaded item (getItem returns null) are left untouched. Only the first payload
     * is read.
     */
    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int, payloads: MutableList<Any>) {
        getItem(position)?.let {
            holder.pepperWork = it
            if (payloads.isNotEmpty()) {
                when (payloads[0]) {
                    "playProgress" -> {
                        // All rows share these fields; only the row named in refreshPlayProgress
                        // is rebound with them.
                        holder.seekBar?.progress = currentProgress
                        holder.duration.text =
                            NowPlayingMetadata.timestampToMSS(mContext, currentDuration)
                        holder.totalDuration.text = NowPlayingMetadata.timestampToMSS(
                            mContext, currentTotalDuration, true
                        )
                        holder.expandDuration.text =
                            NowPlayingMetadata.timestampToMSS(mContext, currentDuration)
                    }
                    "fft" -> {
                        visualizeData?.let { data ->
                            holder.curve?.setRawAudioBytes(data)
                        }
                    }
                    "background" -> {
                    }
                    "fav" -> {
                        // Looks up favorite status again for this work.
                        setFavIcon(holder, it)
                    }
                    "isPlaying" -> setPlayingState(holder)
                }
            } else {
                holder.musicTitle?.text = it.workName
                holder.authorName?.text = it.accountName
                // Clearing the tag makes the next favorite result always apply, since null never
                // equals the Boolean that setFavIcon stores.
                holder.favoriteIcon?.tag = null
                holder.collectCount?.text = if (it.collectCount == 0L) {
                    mContext.resources.getString(R.string.player_collect)
                } else {
                    "${it.collectCount}"
                }
                holder.commentCount?.text = if (it.commentCount == 0L) {
                    mContext.resources.getString(R.string.player_comment)
                } else {
                    "${it.commentCount}"
                }
                // Installs a new seek bar listener that replaces the one from the previous bind
                // and captures this holder.
                this.initSeekBar(holder)
                // Chips are cleared so a recycled holder does not keep old tags. The "cn" map key
                // is used for Chinese and "en" for English; other languages get no chips.
                holder.tagContainer.removeAllViews()
                when (LanguageUtils.getSystemLanguage(mContext)) {
                    "zh" -> {
                        it.subTags.map { tag ->
                            val newChip = Chip(mContext)
                            newChip.text = mContext.resources.getString(
                                R.string.publish_tag_chip_text, tag["cn"]
                            )
                            newChip.setTextColor(
                                ContextCompat.getColor(mContext, R.color.colorChipText)
                            )
                            newChip.chipBackgroundColor = ContextCompat.getColorStateList(
                                mContext, R.color.colorWhite
                            )
                            holder.tagContainer.addView(newChip)
                        }
                    }
                    "en" -> {
                        it.subTags.map { tag ->
                            val newChip = Chip(mContext)
                            newChip.text = mContext.resources.getString(
                                R.string.publish_tag_chip_text, tag["en"]
                            )
                            newChip.setTextColor(
                                ContextCompat.getColor(mContext, R.color.colorChipText)
                            )
                            newChip.chipBackgroundColor = ContextCompat.getColorStateList(
                                mContext, R.color.colorWhite
                            )
                            holder.tagContainer.addView(newChip)
                        }
                    }
                }
                setPlayingState(holder)
            }
        }
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
    }

    /**
     * Stores the values for the "playProgress" bind. Progress is on the 0 to MAX_PROGRESS scale
     * that the seek bar uses.
     */
    fun refreshPlayProgress(
        progress: Int, duration: Long, totalDuration: Long, position: Int
    ) {
        currentProgress = progress
        currentDuration = duration
        currentTotalDuration = totalDuration
        notifyItemChanged(position, "playProgress")
    }

    /**
     * The state is stored for all rows, but only the given position is rebound.
     */
    fun refreshPlayState(isPlaying: Boolean, position: Int) {
        this.isPlaying = isPlaying
        notifyItemChanged(position, "isPlaying")
    }

    fun refreshBackground(url: String, position: Int) {
        backgroundUrl = url
        notifyItemChanged(position, "background")
    }

    /**
     * bytes must hold at least 4093 values. Each kept float is truncated to Int and keeps its low
     * 8 bits, so 300.7 becomes 44.
     */
    fun refreshFFT(bytes: FloatArray, position: Int) {
        val lastData = ByteArray(1024)
        var i = 0
        // keep every fourth sample of the first 4096
        for (pos in 0 until 4096 step 4) {
            lastData[i] = bytes[pos].toInt().toByte()
            i++
        }
        visualizeData = lastData
        notifyItemChanged(position, "fft")
    }

    /**
     * Copies the input, so the caller may reuse its buffer.
     */
    fun refreshFFT(bytes: ByteArray, position: Int) {
        val lastData = ByteArray(bytes.size)
        for (pos in bytes.indices) {
            lastData[pos] = bytes[pos]
        }
        visualizeData = lastData
        notifyItemChanged(position, "fft")
    }

    /**
     * Keeps the caller's array without copying it.
     */
    fun refreshVisualize(bytes: ByteArray, position: Int) {
        visualizeData = bytes
        notifyItemChanged(position, "fft")
    }

    /**
     * fromUser is not checked, so progress changes made in code also update the expanded bar and
     * currentProgress.
     */
    private fun initSeekBar(holder: PlayerViewHolder) {
        holder.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                holder.expandSeekBar?.progress = progress
                // The expanded label shows the time at the thumb: a total of 200000 at progress 25
                // shows 50000, formatted.
                holder.expandDuration.text = NowPlayingMetadata.timestampToMSS(
                    mContext, (currentTotalDuration * progress) / MAX_PROGRESS,
                    currentTotalDuration
                )
                currentProgress = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Starting a drag shows the expanded bar and hides the small time labels until
                // release.
                showExpandSeekBar(holder)
                _isSeekBarDragging.postValue(true)
                holder.duration.visibility = View.GONE
                holder.totalDuration.visibility = View.GONE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                showDefaultSeekBar(holder)
                // Seeks to the last progress recorded by onProgressChanged, converted back from a
                // percentage to a time.
                playCtrlViewModel.seekTo((currentTotalDuration * currentProgress) / MAX_PROGRESS)
                _isSeekBarDragging.postValue(false)
                holder.duration.visibility = View.VISIBLE
                holder.totalDuration.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Toggles the expanded seek bar surface: it is hidden at rest and shown by showExpandSeekBar
     * during a drag.
     */
    fun showDefaultSeekBar(holder: PlayerViewHolder) {
        holder.expandSeekBarSurface?.visibility = View.GONE
    }

    fun showExpandSeekBar(holder: PlayerViewHolder) {
        holder.expandSeekBarSurface?.visibility = View.VISIBLE
    }

    /**
     * Records the state in favMap and sends a "fav" payload; that bind queries the status again
     * through setFavIcon(holder, work).
     */
    fun setFavorite(position: Int, collected: Boolean) {
        favMap[position] = collected
        notifyItemChanged(position, "fav")
    }

    /**
     * Changes the icon and moves the shown collect count by one instead of fetching it again. For
     * a work with a count of 0, collecting shows "1". With the text "5", collecting shows "6" and
     * uncollecting shows "4". Uncollecting a work whose count is 0 or 1 shows the label.
     */
    fun setFavIcon(holder: PlayerViewHolder, collected: Boolean) {
        if (collected) {
            holder.favoriteIcon?.setImageResource(R.drawable.ic_heart_24px_active)
            holder.collectCount?.text =
                if (holder.pepperWork != null && holder.pepperWork!!.collectCount == 0L) {
                    "1"
                } else {
                    // the count may currently show the "collect" label instead of a number
                    "${(holder.collectCount?.text.toString().toIntOrNull() ?: 0) + 1}"
                }
        } else {
            holder.favoriteIcon?.setImageResource(R.drawable.ic_heart_24px_dark)
            holder.collectCount?.text =
                if (holder.pepperWork != null && holder.pepperWork!!.collectCount == 1L) {
                    mContext.resources.getString(R.string.player_collect)
                } else if (holder.pepperWork != null && holder.pepperWork!!.collectCount == 0L) {
                    mContext.resources.getString(R.string.player_collect)
                } else {
                    "${holder.collectCount?.text.toString().toInt() - 1}"
                }
        }
    }

    /**
     * Runs for logged-in users only, and removes its observer on the first SUCCESS. The result is
     * applied only if the holder still shows this work and the tag differs from the result. The
     * result is then stored in the tag, so a repeated result does not move the count again.
     */
    fun setFavIcon(holder: PlayerViewHolder, work: PepperWork) {
        if (AccountUtils.isLoggedIn(mContext)) {
            val liveData = favoriteViewModel.isFavorite(mContext, work.workId)
            liveData.observe(lifecycleOwner, object : Observer<Resource<WorkCollected>> {
                    override fun onChanged(t: Resource<WorkCollected>) {
                        when (t.status) {
                            Status.SUCCESS -> {
                                liveData.removeObserver(this)
                                val collected = t.data!!.collected
                                if (holder.pepperWork?.workId == work.workId &&
                                    holder.favoriteIcon?.tag != collected
                                ) {
                                    holder.favoriteIcon?.tag = collected
                                    setFavIcon(holder, collected)
                                }
                            }
                            else -> {}
                        }
                    }
                })
        }
    }

    /**
     * Playing hides the overlay; paused shows it.
     */
    private fun setPlayingState(holder: PlayerViewHolder) {
        if (isPlaying) {
            holder.playingState?.visibility = View.GONE
        } else {
            holder.playingState?.visibility = View.VISIBLE
        }
    }

    /**
     * Click listeners read the pepperWork set at bind time. Unlike PlayerAdapter, a tap on the
     * visualizer is reported as CURVE.
     */
    class PlayerViewHolder(
        itemView: View,
        addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {

        var pepperWork: PepperWork? = null
        val musicTitle: TextView? = itemView.findViewById(R.id.musicTitle)
        val authorName: TextView? = itemView.findViewById(R.id.authorName)
        val moreButtonLayout: LinearLayout? = itemView.findViewById(R.id.moreButtonLayout)
        val seekBar: RoundCornerSeekBar? = itemView.findViewById(R.id.seekBar)
        /**
         * These four views are typed non-null, so the layout must contain them or construction
         * fails.
         */
        val duration: TextView = itemView.findViewById(R.id.duration)
        val totalDuration: TextView = itemView.findViewById(R.id.totalDuration)
        val tagContainer: ChipGroup = itemView.findViewById(R.id.tagContainer)
        val favorite: ConstraintLayout? = itemView.findViewById(R.id.favorite)
        val favoriteIcon: AppCompatImageView? = itemView.findViewById(R.id.favoriteIcon)
        val comment: ConstraintLayout? = itemView.findViewById(R.id.comment)
        val download: ConstraintLayout? = itemView.findViewById(R.id.download)
        val playlist: ConstraintLayout? = itemView.findViewById(R.id.playlist)
        val collectCount: TextView? = itemView.findViewById(R.id.favoriteCount)
        val commentCount: TextView? = itemView.findViewById(R.id.commentCount)
        val curve: CustomHiFiVisualizer? = itemView.findViewById(R.id.curveView)
        val playingState: View? = itemView.findViewById(R.id.playingStateSurface)
        val expandSeekBar: RoundCornerSeekBar? = itemView.findViewById(R.id.expandSeekBar)
        val expandSeekBarSurface: View? = itemView.findViewById(R.id.expandSeekBarSurface)
        val expandDuration: TextView = itemView.findViewById(R.id.expandDuration)

        init {
            itemView.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.ITEM)
                }
            }
            curve?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.CURVE)
                }
            }
            authorName?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.AUTHOR)
                }
            }
            moreButtonLayout?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.MORE_ACTION)
                }
            }
            favorite?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.FAVORITE)
                }
            }
            comment?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.COMMENT)
                }
            }
            download?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.DOWNLOAD)
                }
            }
            playlist?.setOnClickListener {
                pepperWork?.let { pw ->
                    addItemChildClickListener.invoke(pw, layoutPosition, ViewType.PLAYLIST)
                }
            }
        }
    }
}
