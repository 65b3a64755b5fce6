/*
 * Binds one RecyclerView row per item for the three message pages. T is PepperMessage on the
 * favorite and comment pages and PepperFollower on the follow page. pageType picks the row layout
 * in onCreateViewHolder and decides which views the holder wires to itemCallback. onBindViewHolder
 * then fills whichever of the nullable views that layout has. setItems replaces the list as a
 * whole. follow and refreshRedDot change one item and post a Pair payload, which the payload
 * overload of onBindViewHolder applies without a full rebind. Comment rows that show the current
 * account's name observe its profile LiveData, and each holder records that subscription so that
 * the next bind removes it first.
 */
package com.syrino.ringtone.module.message.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.model.community.PepperMessage
import com.syrino.ringtone.module.message.viewmodel.MessageViewModel
import com.syrino.ringtone.utils.AccountUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * setItems replaces items, while follow and refreshRedDot change entries in place. itemCallback
 * gets the item, the row's layout position and the tapped part. lifecycleOwner bounds the profile
 * observers, and pageType fixes the layout of every row.
 */
class MessageRecyclerAdapter<T>(private var items: List<T>,
                                  private val itemCallback: (T, pos: Int, type: MSGItemClickType) -> Unit,
                                  private val viewModel: MessageViewModel,
                                  private val lifecycleOwner: LifecycleOwner,
                                  private val pageType: MessagePageType) : RecyclerView.Adapter<MessageRecyclerAdapter.MessageViewHolder<T>>() {

    /**
     * Looks up each view once. A view is null when the inflated layout lacks its id, which lets
     * one holder class serve the friend, message and favorite layouts.
     */
    class MessageViewHolder<T>(itemView: View,
                                     itemCallback: (T, pos: Int, type: MSGItemClickType) -> Unit,
                                     pageType: MessagePageType) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every full bind. The listeners read it at tap time, so a recycled holder reports
         * the item it now shows; before the first bind it is null and taps are dropped.
         */
        var item: T? = null
        /**
         * The one profile subscription this row holds, kept so that the next bind can remove it.
         */
        var profileData: LiveData<PepperProfileEx?>? = null
        var profileObserver: Observer<PepperProfileEx?>? = null
        val avatar: SimpleDraweeView? = itemView.findViewById(R.id.avatar)
        val messageUserAvatar: SimpleDraweeView? = itemView.findViewById(R.id.messageUserAvatar)
        val accountName: TextView? = itemView.findViewById(R.id.accountName)
        val messageUserName: TextView? = itemView.findViewById(R.id.messageUserName)
        val hintText: TextView? = itemView.findViewById(R.id.hintText)
        val followButton: AppCompatImageView? = itemView.findViewById(R.id.followButton)
        val action: TextView? = itemView.findViewById(R.id.messageAction)
        val content: TextView? = itemView.findViewById(R.id.messageContent)
        val linkName: TextView? = itemView.findViewById(R.id.messageLink)
        val messageDate: TextView? = itemView.findViewById(R.id.messageDate)
        val messageReadDot: AppCompatImageView? = itemView.findViewById(R.id.messageReadDot)
        val messageLike: AppCompatImageView? = itemView.findViewById(R.id.messageLike)
        val messageActionBar: LinearLayout? = itemView.findViewById(R.id.messageActionBar)
        // favorite
        val favoriteAvatar: SimpleDraweeView? = itemView.findViewById(R.id.favoriteAvatar)
        val favoriteName: TextView? = itemView.findViewById(R.id.favoriteName)
        val favoriteHint: TextView? = itemView.findViewById(R.id.favoriteHint)
        val favoriteDate: TextView? = itemView.findViewById(R.id.favoriteDate)
        val favoriteReadDot: AppCompatImageView? = itemView.findViewById(R.id.favoriteReadDot)
        // divider
        val favoriteDivider: View? = itemView.findViewById(R.id.favoriteDivider)
        val friendDivider: View? = itemView.findViewById(R.id.friendDivider)
        val messageDivider: View? = itemView.findViewById(R.id.messageDivider)

        /**
         * Listeners are wired once per holder, by page type. layoutPosition is read when a view is
         * tapped, not when it is wired, so it follows the row as the row moves.
         */
        init {
            when (pageType) {
                MessagePageType.FOLLOW -> {
                    followButton?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.BUTTON) } }
                    avatar?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.AVATAR) } }
                    accountName?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.NAME) } }
                }
                MessagePageType.COMMENT -> {
                    // On comment rows, linkName reports NAME, and both the content and the action
                    // bar report COMMENT.
                    linkName?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.NAME) } }
                    content?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.COMMENT) } }
                    messageActionBar?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.COMMENT) } }
                    messageUserAvatar?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.AVATAR) } }
                }
                MessagePageType.FAVORITE -> {
                    favoriteAvatar?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.AVATAR) } }
                    // The favorite hint reports BUTTON, which the message handler treats like any
                    // tap that is not a profile tap: mark the message read and open the work.
                    favoriteHint?.setOnClickListener { item?.also { itemCallback.invoke(it, layoutPosition, MSGItemClickType.BUTTON) } }
                }
            }
        }
    }

    /**
     * Set in onCreateViewHolder from the parent's context; both bind methods read it.
     */
    private lateinit var mContext: Context

    /**
     * Partial bind, used when notifyItemChanged carries a payload; with no payload, it falls
     * through to the full bind.
     */
    override fun onBindViewHolder(holder: MessageViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            // Only the latest payload is read. It is the Pair posted by follow or refreshRedDot, so
            // the cast holds only while those two are the sole partial-update callers.
            val status = payloads[payloads.size - 1] as Pair<String, Boolean>
            // followed redraws the follow button's image. read sets the dot, for example ("read",
            // true) makes it INVISIBLE while keeping its space.
            when(status.first) {
                "followed"-> holder.followButton?.also {
                    MessageViewModel.updateImageView(it, mContext, status.second) }
                "read"-> (holder.messageReadDot ?: holder.favoriteReadDot)?.also {
                    it.visibility = if(status.second) View.INVISIBLE else View.VISIBLE
                }
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Full bind; items must hold an entry at position.
     */
    override fun onBindViewHolder(holder: MessageViewHolder<T>, position: Int) {
        val item = items[position]
        holder.item = item
        // Drops any profile observer left from the item this holder showed before, so an older
        // observer cannot overwrite the new item's text.
        clearProfileObserver(holder)
        if (item is PepperMessage) {
            val formatString = mContext.getString(R.string.comment_date_format)
            // Uses the pattern from resources with the default locale.
            val dateFormat = SimpleDateFormat(formatString)
            when (item.type) {
                MessageType.FAVORITE -> {
                    holder.favoriteName?.text = item.accountName
                    holder.favoriteAvatar?.setImageURI(item.accountAvatar)
                    holder.favoriteHint?.text = mContext.resources.getString(R.string.message_collect_hint, item.pepperWorkName)
                    // updatedAt is in seconds and Date takes milliseconds; for example, 90 becomes
                    // Date(90000), ninety seconds after the epoch.
                    holder.favoriteDate?.text = dateFormat.format(Date(item.updatedAt * 1000))
                    holder.favoriteReadDot?.visibility = if (item.read) View.INVISIBLE else View.VISIBLE
                    // The last row hides its divider. With four items, positions 0 to 2 show it
                    // and position 3 is GONE.
                    holder.favoriteDivider?.visibility = if (position != items.size - 1) View.VISIBLE else View.GONE

                } else -> {
                    // Like rows and comment-on-comment rows wait for the current account's profile
                    // to put its name in the text; comment-on-work rows do not.
                    when (item.type) {
                        MessageType.LIKE_COMMENT -> {
                            // The like icon is shown only here, and the other branches hide it
                            // because a recycled holder may still show it from a like row.
                            holder.messageLike?.visibility = View.VISIBLE
                            holder.action?.text = mContext.getString(R.string.favorite_to_comment_action, item.pepperWorkName)
                            // Content and linkName are completed once a non-null profile
                            // arrives. Until then the content shows the comment alone.
                            holder.content?.text = item.pepperCommentContent
                            // INVISIBLE rather than GONE keeps linkName's space while the name
                            // loads.
                            holder.linkName?.visibility = View.INVISIBLE
                            observeProfile(holder, Observer<PepperProfileEx?> {
                                if (it != null) {
                                    // Both strings take the current account's name from its
                                    // profile, not the sender's name.
                                    holder.content?.text = mContext.getString(R.string.message_content_with_name, it.pepperProfile.account.name, item.pepperCommentContent)
                                    holder.linkName?.visibility = View.VISIBLE
                                    holder.linkName?.text = mContext.getString(R.string.message_content_name, it.pepperProfile.account.name)
                                }
                            })
                        }
                        MessageType.COMMENT_COMMENT -> {
                            holder.messageLike?.visibility = View.GONE
                            holder.action?.text = mContext.getString(R.string.comment_to_comment_action, item.pepperWorkName)
                            holder.content?.text = item.pepperCommentContent
                            holder.linkName?.visibility = View.INVISIBLE
                            observeProfile(holder, Observer<PepperProfileEx?> {
                                if (it != null) {
                                    holder.content?.text = mContext.getString(R.string.message_content_with_name, it.pepperProfile.account.name, item.pepperCommentContent)
                                    holder.linkName?.visibility = View.VISIBLE
                                    holder.linkName?.text = mContext.getString(R.string.message_content_name, it.pepperProfile.account.name)
                                }
                            })
                        }
                        // No profile lookup here, so linkName stays hidden.
                        MessageType.COMMENT_WORK -> {
                            holder.messageLike?.visibility = View.GONE
                            holder.linkName?.visibility = View.INVISIBLE
                            holder.action?.text = mContext.getString(R.string.comment_to_work_action, item.pepperWorkName)
                            holder.content?.text = item.pepperCommentContent
                        }
                        else -> {
                        }
                    }
                    // Shared by all message rows that are not favorites: sender name and avatar,
                    // date, read dot and divider.
                    holder.messageUserName?.text = item.accountName
                    holder.messageUserAvatar?.setImageURI(item.accountAvatar)
                    holder.messageDate?.text = dateFormat.format(Date(item.updatedAt * 1000))
                    holder.messageReadDot?.visibility = if (item.read) View.INVISIBLE else View.VISIBLE
                    holder.messageDivider?.visibility = if (position != items.size - 1) View.VISIBLE else View.GONE
                }
            }
        } else if (item is PepperFollower) {
            // On follow rows, the button image reflects item.followed, through the same call that
            // the followed payload makes.
            holder.accountName?.text = item.name
            holder.hintText?.text = mContext.getString(R.string.item_friend_fan_hint)
            holder.avatar?.setImageURI(item.followerAvatar)
            holder.followButton?.also {
                MessageViewModel.updateImageView(it, mContext, item.followed)
            }
            holder.friendDivider?.visibility = if (position != items.size - 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * viewType is not used. pageType alone picks the layout, and the when covers all three page
     * types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder<T> {
        mContext = parent.context
        return when (pageType) {
            MessagePageType.FOLLOW -> MessageViewHolder(LayoutInflater.from(
                    parent.context).inflate(R.layout.item_friend, parent, false),
                    itemCallback, pageType)
            MessagePageType.COMMENT -> MessageViewHolder(LayoutInflater.from(
                    parent.context).inflate(R.layout.item_message, parent, false),
                    itemCallback, pageType)
            MessagePageType.FAVORITE -> MessageViewHolder(LayoutInflater.from(
                    parent.context).inflate(R.layout.item_favorite, parent, false),
                    itemCallback, pageType)
        }
    }

    /**
     * Removes the observer from the LiveData it was added to and forgets both; a holder with no
     * observer is left as it is.
     */
    private fun clearProfileObserver(holder: MessageViewHolder<T>) {
        holder.profileObserver?.also { holder.profileData?.removeObserver(it) }
        holder.profileObserver = null
        holder.profileData = null
    }

    /**
     * Fetches the current account's profile LiveData on each bind and observes it for
     * lifecycleOwner. It records both on the holder for clearProfileObserver.
     */
    private fun observeProfile(holder: MessageViewHolder<T>, observer: Observer<PepperProfileEx?>) {
        val data = AccountUtils.getCurrentAccountProfile(mContext)
        data.observe(lifecycleOwner, observer)
        holder.profileData = data
        holder.profileObserver = observer
    }

    override fun getItemCount(): Int = items.size

    /**
     * Keeps the given list itself and rebinds every row with no payload, so each row runs the full
     * bind.
     */
    fun setItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Sets the follower's flag, then posts a followed payload so only the button is redrawn. An
     * item that is not a follower is left unchanged but still gets the payload, and position must
     * lie within items.
     */
    fun follow(position: Int, followed: Boolean) {
        (items[position] as? PepperFollower)?.followed = followed
        notifyItemChanged(position, Pair("followed", followed))
    }

    /**
     * For example, refreshRedDot(2, true) marks items[2] read and posts ("read", true), which
     * hides row 2's dot without a full rebind.
     */
    fun refreshRedDot(position: Int, read: Boolean) {
        (items[position] as? PepperMessage)?.read = read
        notifyItemChanged(position, Pair("read", read))
    }
}
