/*
 * Shows follower or followed accounts in RecyclerView rows and reports taps through one callback.
 * Items are generic, and binding checks each item's runtime type, PepperFollowed or
 * PepperFollower, to fill in the name, hint, avatar and follow icon. Items of any other type only
 * get stored on the holder. Each ViewHolder keeps its bound item so that its click listeners can
 * pass it on with the layout position and an FRDItemClickType. follow flips an item's followed
 * flag and sends that Boolean as a payload, so the rebind redraws only the follow icon.
 */
package com.syrino.ringtone.module.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.community.PepperFollowed
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel

/**
 * The list is replaced only through setItems, and every holder shares itemCallback.
 */
class FriendRecyclerAdapter<T>(private var items: List<T>,
                               private val itemCallback: (T, Int, FRDItemClickType) -> Unit):
    RecyclerView.Adapter<FriendRecyclerAdapter.ViewHolder<T>>() {

    /**
     * Set in onCreateViewHolder, which runs before any bind, and used by binding to load strings
     * and the follow icon.
     */
    private lateinit var mContext: Context

    class ViewHolder<T>(itemView: View,
                        itemCallback: (T, Int, FRDItemClickType) -> Unit
    ):
        RecyclerView.ViewHolder(itemView) {

        /**
         * Null until the first bind, and the click listeners ignore taps while it is null.
         */
        var item: T? = null
        val avatar: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val accountName: TextView = itemView.findViewById(R.id.accountName)
        val hintText: TextView = itemView.findViewById(R.id.hintText)
        val followButton: AppCompatImageView = itemView.findViewById(R.id.followButton)
        val followLayout: LinearLayout = itemView.findViewById(R.id.followLayout)

        /**
         * The listeners are attached once per holder but read item and layoutPosition at click
         * time, so a recycled holder reports the item it currently shows.
         */
        init {
            avatar.setOnClickListener {
                item?.run {
                    itemCallback(this, layoutPosition, FRDItemClickType.AVATAR)
                }
            }

            accountName.setOnClickListener {
                item?.run {
                    itemCallback(this, layoutPosition, FRDItemClickType.NAME)
                }
            }

            followLayout.setOnClickListener {
                item?.run {
                    itemCallback(this, layoutPosition, FRDItemClickType.BUTTON)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        return ViewHolder(view, itemCallback)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked. A Boolean from follow redraws just the follow icon
        // and leaves the name and avatar untouched, and any other first payload changes nothing.
        if (payloads.isNotEmpty()) {
            val payload = payloads[0]
            if (payload is Boolean) {
                FollowViewModel.updateImageViewForSearch(holder.followButton, mContext, payload)
            }
        } else {
            // Without payloads the row gets a full bind.
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        val currentItem = items[position]
        holder.item = currentItem
        // The two types differ in their hint string and avatar field, with followers using
        // followerAvatar.
        when (currentItem) {
            is PepperFollowed -> {
                holder.apply {
                    accountName.text = currentItem.name
                    hintText.text = mContext.getString(R.string.item_friend_followed_hint)
                    avatar.setImageURI(currentItem.avatar)
                    FollowViewModel.updateImageViewForSearch(followButton, mContext, currentItem.followed)
                }
            }
            is PepperFollower -> {
                holder.apply {
                    accountName.text = currentItem.name
                    hintText.text = mContext.getString(R.string.item_friend_fan_hint)
                    avatar.setImageURI(currentItem.followerAvatar)
                    FollowViewModel.updateImageViewForSearch(followButton, mContext, currentItem.followed)
                }
            }
        }
    }

    fun setItems(items: List<T>) {
        this.items = items
        // Refreshes every row without diffing.
        notifyDataSetChanged()
    }

    fun follow(position: Int, followed: Boolean) {
        // Changes the stored item in place, so a later full bind shows the same follow state.
        when(val item = items[position]) {
            is PepperFollower -> {
                item.followed = followed
            }
            is PepperFollowed -> {
                item.followed = followed
            }
        }
        // The Boolean payload routes to the partial bind. For example, follow(3, true) leads to
        // onBindViewHolder(holder, 3, [true]), which updates only row 3's icon.
        notifyItemChanged(position, followed)
    }
}
