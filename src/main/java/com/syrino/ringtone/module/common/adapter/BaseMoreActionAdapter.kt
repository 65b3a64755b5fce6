/*
 * Renders the action buttons for one PepperWork. The payload overload of onBindViewHolder does all
 * binding. setFavorite, updatePlayingState and downloadLimit each find the item of one type and
 * call notifyItemChanged with a string payload. The bind then reads the shared isPlaying and
 * downloadLimit fields. Favorite state comes from FavoriteViewModel LiveData observed on
 * lifecycleOwner, and icon clicks go to addItemClickListener with the bound item and its layout
 * position.
 */
package com.syrino.ringtone.module.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.MoreActionItem
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.common.viewmodel.FavoriteViewModel
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.utils.AccountUtils

class BaseMoreActionAdapter (private val playCtrlViewModel : PlayCtrlViewModel, private val favoriteViewModel: FavoriteViewModel, private val lifecycleOwner: LifecycleOwner,
                             private val pepperWork : PepperWork, private val addItemClickListener: (MoreActionItem, Int) -> Unit) :
    ListAdapter<MoreActionItem, BaseMoreActionAdapter.ViewHolder>(diffCallback) {

    /**
     * Read only by the PLAY branch of the bind and set only by updatePlayingState when a PLAY item
     * exists.
     */
    private var isPlaying : Boolean = false
    /**
     * Read only when the payload is "download_limit"; true dims the download row to alpha 0.5.
     */
    private var downloadLimit : Boolean = false
    /**
     * Set in onCreateViewHolder; both setFavIcon overloads read it, so calling them before any
     * holder is created throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext : Context
    class ViewHolder(itemView: View, addItemClickListener: (MoreActionItem, Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable, so the alpha changes are skipped when the inflated layout has no such view.
         */
        val moreActionLayout : LinearLayout? = itemView.findViewById(R.id.moreActionLayout)
        val moreActionItemIcon : AppCompatImageButton = itemView.findViewById(R.id.moreActionItemIcon)
        val moreActionItemName : TextView = itemView.findViewById(R.id.moreActionItemName)
        /**
         * Replaced on every bind, so a recycled holder's click reports the item it currently
         * shows.
         */
        private var moreActionItem : MoreActionItem? = null

        init {
            // A click while no item is bound is ignored.
            moreActionItemIcon.setOnClickListener { moreActionItem?.run { addItemClickListener(this, layoutPosition)} }
        }

        fun getMoreActionItem() = moreActionItem

        fun setMoreActionItem(moreActionItem: MoreActionItem?) {
            this.moreActionItem = moreActionItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_base_more_action_view, parent, false)
                ,addItemClickListener)
    }

    /**
     * Only the first payload is inspected, and the full bind below runs after it either way, so
     * icon and name are reset from the item on payload binds too.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        val moreActionItem = currentList[position] ?: return
        holder.setMoreActionItem(moreActionItem)
        if (payloads.isNotEmpty()) {
            if (payloads[0] == "fav") {
                setFavIcon(holder, pepperWork)
            }else if (payloads[0] == "download_limit") {
                if (downloadLimit) {
                    holder.moreActionLayout?.alpha = 0.5F
                }else {
                    holder.moreActionLayout?.alpha = 1F
                }
            }
        }

        holder.moreActionItemIcon.setImageResource(moreActionItem.icon)
        holder.moreActionItemName.setText(moreActionItem.name)

        when (moreActionItem.type) {
            MoreActionType.FAVORITE -> {}
            MoreActionType.AUTHOR -> {}
            MoreActionType.PLAY -> {

                // The play or pause swap happens only when the list holds exactly 8 items;
                // otherwise the item's own icon stays. Pause shows only if playback is on and the
                // now-playing work equals this adapter's work.
                if (currentList.size == 8) {
                    if (isPlaying && playCtrlViewModel.nowPlayingPepperWork == pepperWork) {
                        holder.moreActionItemIcon.setImageResource(R.drawable.ic_pause_black_24dp)
                    }else {
                        holder.moreActionItemIcon.setImageResource(R.drawable.ic_play_24px_light)
                    }
                }

                // A deleted work dims the row and makes the icon unclickable, so the click
                // listener is not reached.
                if (pepperWork.deleted) {
                    holder.moreActionLayout?.alpha = 0.5F
                    holder.moreActionItemIcon.isClickable = false
                }
            }
            else -> {
                if (pepperWork.deleted) {
                    holder.moreActionLayout?.alpha = 0.5F
                    holder.moreActionItemIcon.isClickable = false
                }
            }
        }
    }


    /**
     * Applies the collected or uncollected heart, label and text color; needs mContext to be set.
     */
    fun setFavIcon(holder: ViewHolder, collected : Boolean) {
        if (collected) {
            holder.moreActionItemIcon.setImageResource(R.drawable.ic_heart_24px_active)
            holder.moreActionItemName.text = mContext.resources.getString(R.string.dialog_collected)
            holder.moreActionItemName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        }else {
            holder.moreActionItemIcon.setImageResource(R.drawable.ic_heart_24px_light)
            holder.moreActionItemName.text = mContext.resources.getString(R.string.dialog_collect)
            holder.moreActionItemName.setTextColor(ContextCompat.getColor(mContext, R.color.colorMusicItemSmallTitle))
        }
    }

    /**
     * Finds the FAVORITE row and sends a "fav" payload, so the bind re-queries FavoriteViewModel
     * for this adapter's work.
     */
    fun setFavorite(collected : Boolean) {
        var favIndex = -1
        // indexOf returns the first equal item, and the loop keeps the last match found.
        currentList.forEach {
            if (it.type == MoreActionType.FAVORITE) {
                favIndex = currentList.indexOf(it)
            }
        }
        if (favIndex != -1) {
            notifyItemChanged(favIndex, "fav")
        }
    }

    /**
     * Does nothing when logged out. Each call adds another observer on lifecycleOwner, and only
     * SUCCESS results restyle the holder.
     */
    fun setFavIcon(holder: ViewHolder, work: PepperWork) {
        if (AccountUtils.isLoggedIn(mContext)) {
            favoriteViewModel.isFavorite(mContext, work.workId)
                .observe(lifecycleOwner, Observer {
                    if (it.status == Status.SUCCESS) {
                        handleIsFavorite(holder, it.data!!)
                    }
                })
        }
    }

    private fun handleIsFavorite(holder: ViewHolder, data : WorkCollected) {
        setFavIcon(holder, data.collected)
    }

    /**
     * The "isPlaying" payload matches no branch in the bind, so the full bind's PLAY case redraws
     * the icon from the stored flag.
     */
    fun updatePlayingState(isPLaying : Boolean) {
        var openPlayerIndex = -1
        currentList.forEach {
            if (it.type == MoreActionType.PLAY) {
                openPlayerIndex = currentList.indexOf(it)
            }
        }
        if (openPlayerIndex != -1) {
            this.isPlaying = isPLaying
            notifyItemChanged(openPlayerIndex, "isPlaying")
        }
    }

    /**
     * The flag is stored only if a DOWNLOAD row exists, then that row is rebound with the
     * "download_limit" payload.
     */
    fun downloadLimit(limit : Boolean) {
        var downloadIndex = -1
        currentList.forEach {
            if (it.type == MoreActionType.DOWNLOAD) {
                downloadIndex = currentList.indexOf(it)
            }
        }
        if (downloadIndex != -1) {
            this.downloadLimit = limit
            notifyItemChanged(downloadIndex, "download_limit")
        }
    }

    /**
     * RecyclerView calls the three-argument overload, passing an empty payload list for full
     * binds.
     */
    override fun onBindViewHolder(holder: BaseMoreActionAdapter.ViewHolder, position: Int) {
        // Binding is done in the payload overload
    }

    companion object {
        /**
         * Items count as the same when their types match, so each type is expected to appear at
         * most once; contents are compared with equals.
         */
        val diffCallback = object : DiffUtil.ItemCallback<MoreActionItem>() {
            override fun areItemsTheSame(oldItem: MoreActionItem, newItem: MoreActionItem): Boolean {
                return oldItem.type == newItem.type
            }

            override fun areContentsTheSame(oldItem: MoreActionItem, newItem: MoreActionItem): Boolean {
                return oldItem == newItem
            }
        }
    }
}
