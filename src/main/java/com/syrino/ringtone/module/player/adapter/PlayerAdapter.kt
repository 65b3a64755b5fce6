/*
 * Presents works as full player pages in an endlessly looping RecyclerView: the adapter reports
 * Int.MAX_VALUE items and maps each position onto currentList by modulo. A full bind fills the
 * title, durations, counts and language-specific tag chips, and attaches playback observers once
 * per holder. Partial binds, keyed by payload strings, refresh only the visualizer, the favorite
 * icon or the counts. The refresh methods store shared state such as visualizeData and then call
 * notifyItemChanged with the matching payload. Favorite status and fresh counts come from one-shot
 * LiveData requests, whose results are dropped if the holder has since been bound to another work.
 */
package com.syrino.ringtone.module.player.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.PepperWorkRes
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.common.viewmodel.FavoriteViewModel
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.player.CustomHiFiVisualizer
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.TimeUtils
import com.syrino.ringtone.widget.RoundCornerSeekBar
import kotlin.math.roundToInt
import kotlin.ranges.step

class PlayerAdapter(private val playCtrlViewModel: PlayCtrlViewModel,
                    private val playerViewModel: PlayerViewModel,
                    private val favoriteViewModel: FavoriteViewModel,
                    private val lifecycleOwner: LifecycleOwner,
                    private val addItemChildClickListener: (item: PepperWork, position: Int, purpose: ViewType) -> Unit) :
        ListAdapter<PepperWork, PlayerAdapter.ViewHolder>(diffCallback) {
    /**
     * Collected state by position, written by setFavorite.
     */
    protected val favMap = HashMap<Int, Boolean>()
    /**
     * Latest spectrum data, shared by all holders. The refresh methods write it, and it is applied
     * to the visualizer on an "fft" bind.
     */
    private var visualizeData: ByteArray? = null

    private var backgroundUrl: String = ""
    private var isPlaying = true
    private lateinit var mContext: Context
    private var currentProgress: Int = 0
    private var CURRENT_PROGRESS_SIZE: Long = 0
    private var currentDuration: Long = 0


    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<PepperWork>() {
            override fun areItemsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem.workId == newItem.workId
            }

            override fun areContentsTheSame(oldItem: PepperWork, newItem: PepperWork): Boolean {
                return oldItem == newItem
            }
        }
    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_player_page, parent, false)
        return ViewHolder(view, addItemChildClickListener, playCtrlViewModel, lifecycleOwner, playerViewModel, mContext)
    }

    // 无限循环滑动，实际条目由 position 对列表长度取模得到
    override fun getItemCount(): Int {
        return if (currentList.isEmpty()) 0 else Int.MAX_VALUE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    /**
        一个是onBindViewHolder(@NonNull VH holder, int position)；
        另一个是onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads)；
        如果，需要优化可以重写第二个onBindViewHolder，
        在需要优化的位置扔进payloads里一个Object，但凡这个payloads大于0，就会触发第二方法，
        这时候在第二个方法里用switch判断payloads.get(0)，进行局部刷新。
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The adapter reports Int.MAX_VALUE items, so position wraps onto the list: with 5 works,
        // position 12 binds index 2. An empty currentList reports no items, so nothing is bound
        // and the modulo never divides by zero.
        val work = currentList[position % currentList.size]

        LogUtils.d("选中position："+position % currentList.size)

        // pepperWork is set on every bind, partial or full, so click listeners and the async
        // result checks see the work this holder now shows.
        holder.pepperWork = work

        // A non-empty payload list means a partial refresh. Only the first payload is read, and
        // unknown keys change nothing.
        if (payloads.isNotEmpty()) {
            val dataBundle = payloads[0]
            when (dataBundle) {
                "fft" -> {
                    visualizeData?.let {
                        holder.curve?.setRawAudioBytes(it)
                    }
                }
                "background" -> {
                }
                "fav" -> {
                    // Queries favorite status again; a successful result also refreshes the
                    // counts.
                    checkFavPepperWork(holder, work)
                }
                "commentCount" -> {
                    // Fetches the work again and rewrites only the collect and comment counts.
                    updateFavAndComment(holder, work.workId)
                }
            }
        }
        else {
            // The seek bar maximums use the work duration. The mediaPosition observer below sets
            // progress from milliseconds divided by 1000, so the duration is read as seconds.
            holder.expandSeekBar?.setMax(work.duration.toInt())
            holder.seekBar?.setMax(work.duration.toInt())
            holder.musicTitle?.text = work.workName
            holder.authorName?.text = mContext.resources.getString(R.string.player_author_format, work.accountName)
            holder.duration?.text = NowPlayingMetadata.timestampToMSS(mContext, 0L)
            holder.totalDuration?.text = TimeUtils.formatSeconds(mContext, work.duration, true)
            // A zero count shows the label text instead of 0.
            holder.collectCount?.text = if(work.collectCount == 0L)mContext.resources.getString(R.string.player_collect) else work.collectCount.toString()
            holder.commentCount?.text = if(work.commentCount == 0L)mContext.resources.getString(R.string.player_comment) else work.commentCount.toString()
            // Observers are added once per holder rather than once per bind, because the holder is
            // reused for other positions. They live as long as lifecycleOwner.
            if (!holder.observersAttached) {
                holder.observersAttached = true
                // A new play item resets this holder's seek bar to the start.
                playCtrlViewModel.playItemEvent.observe(lifecycleOwner, Observer { _ ->
                    holder.seekBar?.progress = 0
                })
                playCtrlViewModel.mediaPosition.observe(lifecycleOwner, object : Observer<Long> {
                    override fun onChanged(t: Long) {
                        // While the user drags, position updates are skipped, so the thumb is not
                        // moved under the finger. Milliseconds are rounded to whole seconds: 61500
                        // becomes 62.
                        if (playerViewModel.isSeekBaeDragging.value!!.not()) {
                            holder.seekBar?.progress = (t.div(1000.0)).roundToInt()
                            holder.duration?.text = NowPlayingMetadata.timestampToMSS(mContext, t)
                        }

                    }
                })
                playCtrlViewModel.nowPlayingMetadata.observe(lifecycleOwner, object : Observer<NowPlayingMetadata> {
                    override fun onChanged(t: NowPlayingMetadata) {
                        playCtrlViewModel.nowPlayingPepperWork?.let { pepperRes ->
                            LogUtils.d("PepperWork: $pepperRes")
                        }
                    }
                })
            }

            // Chips are cleared first, so a recycled holder does not keep the previous work's
            // tags. Labels come from the "cn" key for Chinese and the "en" key for English; any
            // other system language gets no chips.
            holder.tagContainer?.removeAllViews()
            when(LanguageUtils.getSystemLanguage(mContext)){
                "zh" -> {
                    work.subTags.forEach { subTag ->
                        val chip = Chip(mContext)
                        chip.text = mContext.resources.getString(R.string.publish_tag_chip_text, subTag["cn"])
                        chip.setTextColor(ContextCompat.getColor(mContext, R.color.colorChipText))
                        chip.chipBackgroundColor = ContextCompat.getColorStateList(mContext, R.color.colorWhite)
                        holder.tagContainer?.addView(chip)
                    }
                }
                "en" -> {
                    work.subTags.forEach { subTag ->
                        val chip = Chip(mContext)
                        chip.text = mContext.resources.getString(R.string.publish_tag_chip_text, subTag["en"])
                        chip.setTextColor(ContextCompat.getColor(mContext, R.color.colorChipText))
                        chip.chipBackgroundColor = ContextCompat.getColorStateList(mContext, R.color.colorWhite)
                        holder.tagContainer?.addView(chip)
                    }
                }
            }

            // The favorite icon and fresh counts load asynchronously after the static fields are
            // set.
            checkFavPepperWork(holder, work)
        }


    }
    /**
     * Finds its views once. The click listeners read the pepperWork set at bind time and report
     * layoutPosition, which is the raw looping position: 12 rather than list index 2 when there
     * are 5 works.
     */
    class ViewHolder(itemView: View,
                     addItemChildClickListener: (item: PepperWork, position: Int, purpose: ViewType) -> Unit,
                     playCtrlViewModel: PlayCtrlViewModel,
                     lifecycleOwner: LifecycleOwner,
                     playerViewModel: PlayerViewModel,
                     context: Context,
                     ) : RecyclerView.ViewHolder(itemView){

        val musicTitle: TextView? = itemView.findViewById(R.id.musicTitle)
        val authorName: TextView? = itemView.findViewById(R.id.authorName)
        val moreButtonLayout: LinearLayout? = itemView.findViewById(R.id.moreButtonLayout)
        val seekBar: RoundCornerSeekBar? = itemView.findViewById(R.id.seekBar)
        val duration: TextView? = itemView.findViewById(R.id.duration)
        val totalDuration: TextView? = itemView.findViewById(R.id.totalDuration)
        val tagContainer: ChipGroup? = itemView.findViewById(R.id.tagContainer)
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
        val expandDuration: TextView? = itemView.findViewById(R.id.expandDuration)

        var pepperWork: PepperWork? = null
        /**
         * Guards the one-time observer registration in onBindViewHolder.
         */
        var observersAttached = false
        init {
            itemView.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.ITEM) }
            }
            // 拦截频谱区域的点击，不触发条目点击
            curve?.setOnClickListener { }
            authorName?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.AUTHOR) }
            }
            moreButtonLayout?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.MORE_ACTION) }
            }
            favorite?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.FAVORITE) }
            }
            comment?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.COMMENT)
                }
            }
            download?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.DOWNLOAD) }
            }
            playlist?.setOnClickListener {
                pepperWork?.let { it1 -> addItemChildClickListener.invoke(it1, layoutPosition, ViewType.PLAYLIST) }
            }
        }
    }


    //region 局部刷新
    fun refreshCommentCount(position: Int) {
        // The "commentCount" payload makes the bind fetch the work again and update both counts.
        notifyItemChanged(position, "commentCount")
    }
    fun refreshBackground(url: String, position: Int) {
        backgroundUrl = url
        notifyItemChanged(position, "background")
    }
    /**
     * Keeps every fourth value of the first 4096 floats, giving 1024 bytes, so bytes needs at
     * least 4093 elements. Each float is truncated to Int and then keeps its low 8 bits: 300.7
     * becomes 300, then 44.
     */
    fun refreshFFT(bytes: FloatArray, position: Int) {
        val arr = ByteArray(1024)
        var i = 0
        for (pos in 0 until 4096 step 4) {
            arr[i] = bytes[pos].toInt().toByte()
            i += 1
        }
        visualizeData = arr
        notifyItemChanged(position, "fft")
    }
    /**
     * Copies into a new array, so later writes to the caller's buffer do not change what the
     * visualizer draws.
     */
    fun refreshFFT(bytes: ByteArray, position: Int) {
        val arr = ByteArray(bytes.size)
        for (pos in bytes.indices) {
            arr[pos] = bytes[pos]
        }
        visualizeData = arr
        notifyItemChanged(position, "fft")
    }
    /**
     * Stores the caller's array itself, without a copy.
     */
    fun refreshVisualize(bytes: ByteArray, position: Int) {
        visualizeData = bytes
        notifyItemChanged(position, "fft")
    }
    /**
     * Records the state in favMap and sends a "fav" payload, which makes the bind look up favorite
     * status again.
     */
    fun setFavorite(position: Int, collected: Boolean) {
        favMap[position] = collected
        notifyItemChanged(position, "fav")
    }
    /**
     * Shows the active heart when collected and the dark heart otherwise.
     */
    fun setFavIcon(holder: ViewHolder, collected: Boolean) {
        if (collected) {
            holder.favoriteIcon?.setImageResource(R.drawable.ic_heart_24px_active)
        }
        else {
            holder.favoriteIcon?.setImageResource(R.drawable.ic_heart_24px_dark)
        }
    }
    /**
     * Runs only for a logged-in user. The observer ignores every status except SUCCESS and removes
     * itself on the first success, so each call gives at most one update. The workId check drops
     * results that arrive after the holder was rebound to another work.
     */
    fun checkFavPepperWork(holder: ViewHolder, work: PepperWork) {
        if (AccountUtils.isLoggedIn(mContext)) {
            // 检查是否收藏过，设置收藏图标
            val favLiveData = favoriteViewModel.isFavorite(mContext, work.workId)
            favLiveData.observe(lifecycleOwner, object :
                    Observer<Resource<WorkCollected>> {
                override fun onChanged(response: Resource<WorkCollected>) {
                    when (response.status) {
                        Status.SUCCESS -> {
                            favLiveData.removeObserver(this)
                            if (holder.pepperWork?.workId == work.workId) {
                                val workCollected = response.data as WorkCollected
                                setFavIcon(holder, workCollected.collected)
                                updateFavAndComment(holder, work.workId)
                            }
                        }
                        else -> {}
                    }
                }

            })

        }
    }

    /**
     * A one-shot fetch like checkFavPepperWork. It removes its observer on the first success and
     * returns if the holder now shows a different work. Otherwise it sets both counts from the
     * converted result, showing the labels for zero.
     */
    private fun updateFavAndComment(holder: ViewHolder, workId: Long) {
        val workLiveData = playerViewModel.findPepperWorkByPepperWorkId(workId)
        workLiveData.observe(lifecycleOwner, object : Observer<Resource<PepperWorkRes>> {
            override fun onChanged(response: Resource<PepperWorkRes>) {
                when (response.status) {
                    Status.SUCCESS -> {
                        workLiveData.removeObserver(this)
                        if (holder.pepperWork?.workId != workId) return
                        val res = (response.data as PepperWorkRes).pepperWork.toPepperWork()
                        holder.collectCount?.text = if(res.collectCount == 0L)mContext.resources.getString(R.string.player_collect) else res.collectCount.toString()
                        holder.commentCount?.text = if(res.commentCount == 0L)mContext.resources.getString(R.string.player_comment) else res.commentCount.toString()
                    }
                    else -> {}
                }
            }
        })
    }
    //endregion



    private fun setPlayingState(holder: ViewHolder) {

        // The playing-state overlay is hidden while playing and shown when paused.
        if (isPlaying) {
            holder.playingState?.visibility = View.GONE
        }
        else {
            holder.playingState?.visibility = View.VISIBLE
        }


    }

}
