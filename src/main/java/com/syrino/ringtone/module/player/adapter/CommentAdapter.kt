/*
 * Shows a paged list of comments in a RecyclerView, followed by one extra row: a "no more
 * comments" footer, or an empty-state hint when no comments are loaded. The row type comes from
 * the position and from getItemCount, which adds one to the paged count. onBindViewHolder fills
 * normal rows from PepperCommentWithLikeness, including the like state, the quoted parent comment
 * and a date that depends on whether it is from today. Taps on a normal row go to the constructor
 * callback with the item, its layout position and a CommentViewType. likeComment flips a row's
 * like locally and rebinds it.
 */
package com.syrino.ringtone.module.player.adapter

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.comment.PepperComment
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import com.syrino.ringtone.module.home.viewmodel.CommentViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
 */
private const val ITEM_NORMAL_COMMENT = 0
private const val ITEM_FOOTER_COMMENT = 1
private const val ITEM_EMPTY_COMMENT = 2

class CommentAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val commentViewModel: CommentViewModel,
    private val addItemChildClickListener: (PepperCommentWithLikeness, pos: Int, CommentViewType) -> Unit
) :
    PagedListAdapter<PepperCommentWithLikeness, RecyclerView.ViewHolder>(
        diffCallback
    ) {

    /**
     * Set from the parent in onCreateViewHolder. The bind helpers read it for strings, colors and
     * date formats, so no bind may run before a holder has been created.
     */
    private lateinit var mContext: Context

    /**
     * Inflates the layout that matches the type from getItemViewType. Any value other than normal
     * or footer falls to the empty-state layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context

        return when (viewType) {
            ITEM_NORMAL_COMMENT -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
                NormalCommentViewHolder(view, addItemChildClickListener)
            }

            ITEM_FOOTER_COMMENT -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_footer_no_more_comment, parent, false)
                NoMoreCommentViewHolder(view)
            }

            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_empty_comment, parent, false)
                EmptyCommentViewHolder(view)
            }
        }
    }

    /**
     * Positions are counted against itemCount, which includes the extra row. With 3 comments
     * itemCount is 4: positions 0 to 2 are normal and position 3 is the footer. With no comments
     * itemCount is 1, so position 0 is the empty hint.
     */
    override fun getItemViewType(position: Int) =
        when {
            itemCount == 1 -> ITEM_EMPTY_COMMENT
            itemCount == position + 1 -> ITEM_FOOTER_COMMENT
            else -> ITEM_NORMAL_COMMENT
        }

    /**
     * Finds its views once and wires every click listener in init. The listeners read item, which
     * onBindViewHolder sets, so a tap on a holder that was never bound does nothing.
     */
    class NormalCommentViewHolder(
        itemView: View,
        addItemChildClickListener: (PepperCommentWithLikeness, position: Int, CommentViewType) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        var item: PepperCommentWithLikeness? = null
        val commentContent: TextView? = itemView.findViewById(R.id.commentContent)
        val avatar: SimpleDraweeView? = itemView.findViewById(R.id.avatar)
        val pendantLayout: SimpleDraweeView? = itemView.findViewById(R.id.pendantLayout)
        val name: TextView? = itemView.findViewById(R.id.name)
        val likeCount: TextView? = itemView.findViewById(R.id.likeCount)
        val likeIcon: AppCompatImageView? = itemView.findViewById(R.id.likeIcon)
        val likeLayout: LinearLayout? = itemView.findViewById(R.id.likeLayout)
        val date: TextView? = itemView.findViewById(R.id.commentDate)
        val commentDivider: View? = itemView.findViewById(R.id.commentDivider)

        init {
            // The count, the icon and the layout around them all report LIKE, so a tap on any of
            // the three toggles the like.
            likeCount?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.LIKE
                    )
                }
            }
            likeIcon?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.LIKE
                    )
                }
            }
            likeLayout?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.LIKE
                    )
                }
            }
            // A plain tap on the text reports REPLY, and a long press reports LONG_CLICK.
            commentContent?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.REPLY
                    )
                }
            }
            commentContent?.setOnLongClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.LONG_CLICK
                    )
                }
                // Returning true consumes the long press, so no plain click follows it.
                true
            }
            // The avatar and the name both report AVATAR.
            avatar?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.AVATAR
                    )
                }
            }
            name?.setOnClickListener {
                item?.also {
                    addItemChildClickListener.invoke(
                        it,
                        layoutPosition,
                        CommentViewType.AVATAR
                    )
                }
            }
        }
    }

    /**
     * Footer row; its hint text is set in onBindViewHolder.
     */
    class NoMoreCommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val footerHint: TextView? = itemView.findViewById<TextView>(R.id.footerHint)

    }

    class EmptyCommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val emptyHint: TextView? = itemView.findViewById<TextView>(R.id.emptyHint)

    }

    /**
     * Dispatches on the holder class rather than the position. The else branch casts to
     * EmptyCommentViewHolder, which is the only other holder that onCreateViewHolder creates.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NormalCommentViewHolder -> {
                // getItem returns null for a placeholder that is not loaded yet; the row is then
                // left as it was.
                val comment = getItem(position) ?: return
                holder.item = comment
                holder.name?.text = comment.pepperComment.accountName
                holder.likeCount?.text = comment.pepperComment.likeCount.toString()
                holder.commentContent?.text = comment.pepperComment.content
                holder.avatar?.setImageURI(comment.pepperComment.accountAvatar)
                holder.pendantLayout?.setImageURI(comment.pepperComment.pendantUrl)
                updateLike(holder, comment.like)
                updateDate(holder, comment.pepperComment.createdAt)
                updateReplyToComment(holder, comment.pepperComment.replyToComment)
                // The divider is hidden under the last loaded comment. With a snapshot of 10,
                // position 9 gets GONE and every earlier row gets VISIBLE. Nothing changes when
                // there is no current list.
                currentList?.snapshot()?.also {
                    if (position == it.size - 1) {
                        holder.commentDivider?.visibility = View.GONE
                    } else {
                        holder.commentDivider?.visibility = View.VISIBLE
                    }
                }
            }

            is NoMoreCommentViewHolder -> {
                holder.footerHint?.text = mContext.resources.getString(R.string.no_more_comment_hint)
            }

            else -> {
                val emptyHolder = holder as EmptyCommentViewHolder
                emptyHolder.emptyHint?.text = mContext.resources.getString(R.string.empty_comment_hint)
            }
        }
    }

    override fun getItemCount(): Int {
        // The count is never below 1, which getItemViewType relies on to show the empty row.
        return super.getItemCount() + 1 // 添加脚布局
    }

    /**
     * Shows the quoted parent comment only when the comment is a reply. The container view is
     * looked up on each call.
     */
    private fun updateReplyToComment(
        holder: NormalCommentViewHolder,
        pepperComment: PepperComment?,
    ) {
        if (pepperComment == null) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.repliedComment).visibility =
                View.GONE
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.repliedComment).visibility =
                View.VISIBLE
            // The span colors the "@", the name and the colon. For the name "Ann" the text starts
            // "@Ann:", and the span covers indices 0 up to 5 (3 + 2), exclusive at the end.
            val text = "@" + pepperComment.accountName + ":" + pepperComment.content
            val color = ContextCompat.getColor(mContext, R.color.colorTextLink)
            val spannable = SpannableString(text)
            spannable.setSpan(
                ForegroundColorSpan(color),
                0, pepperComment.accountName.length + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.itemView.findViewById<ConstraintLayout>(R.id.repliedComment)
                .findViewById<TextView>(R.id.repliedCommentContent).text = spannable
        }
    }

    /**
     * Liked rows get the red count color and the active thumb icon; others get the dimmed color
     * and the inactive icon. Both branches set both views, so a recycled holder never keeps a
     * stale state.
     */
    private fun updateLike(holder: NormalCommentViewHolder, like: Boolean) {
        if (like) {
            holder.likeCount?.setTextColor(
                ContextCompat.getColor(mContext, R.color.colorTextRed)
            )
            holder.likeIcon?.setImageResource(R.drawable.ic_thumbup_16px_active)
        } else {
            holder.likeCount?.setTextColor(
                ContextCompat.getColor(mContext, R.color.colorTextBlack38)
            )
            holder.likeIcon?.setImageResource(R.drawable.ic_thumbup_16px_inactive)
        }
    }

    /**
     * createdAt is in seconds and is multiplied by 1000 to get milliseconds. Both times are
     * formatted with the default date-only format. If the strings match, the comment is from today
     * and only the time format is shown; otherwise the date format is used. For example, a comment
     * from this morning shows its time, and one from yesterday shows its date.
     */
    private fun updateDate(holder: NormalCommentViewHolder, date: Long) {
        val dateFormat: String = mContext.getString(R.string.comment_date_format)
        val dateSdf = SimpleDateFormat(dateFormat)
        val timeFormat: String = mContext.getString(R.string.comment_time_format)
        val timeSdf = SimpleDateFormat(timeFormat)
        val time = Date(date * 1000)
        val cal = Calendar.getInstance()
        val timeNow = cal.getTime()
        val formatter = SimpleDateFormat.getDateInstance()
        if (formatter.format(time) == formatter.format(timeNow)) {
            holder.date?.text = timeSdf.format(time)
        } else {
            holder.date?.text = dateSdf.format(time)
        }
    }

    companion object {
        /**
         * This diff callback informs the PagedListAdapter how to compute list differences when new
         * PagedLists arrive.
         */
        val diffCallback = object :
            DiffUtil.ItemCallback<PepperCommentWithLikeness>() {
            // Two rows are the same comment when commentId matches. Contents are compared with
            // equals, so any changed field triggers a rebind.
            override fun areItemsTheSame(oldItem: PepperCommentWithLikeness,
                                         newItem: PepperCommentWithLikeness) =
                oldItem.pepperComment.commentId == newItem.pepperComment.commentId

            override fun areContentsTheSame(oldItem: PepperCommentWithLikeness,
                                            newItem: PepperCommentWithLikeness) =
                oldItem == newItem
        }
    }

    /**
     * Sets like to the opposite of unlike and moves likeCount by one on the snapshot entry at
     * position, then rebinds that row so onBindViewHolder reads the new values. For example,
     * unlike false with a count of 4 gives like true and a count of 5. The position indexes the
     * comment list directly, which matches adapter positions because the extra row comes last.
     */
    fun likeComment(position: Int, unlike: Boolean) {
        currentList?.snapshot()?.also {
            it[position].like = !unlike
            if (unlike) {
                it[position].pepperComment.likeCount -= 1
            } else {
                it[position].pepperComment.likeCount += 1
            }
            notifyItemChanged(position)
        }
    }
}
