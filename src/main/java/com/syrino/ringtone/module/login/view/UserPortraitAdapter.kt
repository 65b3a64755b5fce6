/*
 * Shows a list of portrait keys as selectable cards and keeps a parallel list of check flags
 * indexed by position. Each key maps to an optional drawable, title and description. Unknown keys
 * get a transparent background, the raw key as title and empty content. A card click passes its
 * key and layout position to the listener given at construction; in the fragment that listener
 * calls checkItem, which flips the flag and rebinds with a payload so only the check icon is
 * redrawn. setTargets swaps the keys, resets every flag and rebinds every item.
 */
package com.syrino.ringtone.module.login.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.syrino.ringtone.R

/**
 * Positions index both targets and checkMap, so setTargets replaces the two together to keep them
 * aligned.
 */
class UserPortraitAdapter(
    private var targets: List<String>,
    private val listener: (String, Int) -> Unit
) : RecyclerView.Adapter<UserPortraitAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateViewHolder and read while binding to resolve string resources; binding
     * can only follow holder creation, so it is set by then.
     */
    private lateinit var mContext: Context

    /**
     * The inclusive range 0..targets.size adds targets.size + 1 false flags, so three targets give
     * four flags; binding reads only the first targets.size of them.
     */
    private val checkMap: MutableList<Boolean> = mutableListOf<Boolean>().apply {
        for (i in 0..targets.size) {
            add(false)
        }
    }

    class ViewHolder(itemView: View, holderListener: (String, Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Stays null until the first full bind; while null, clicks on the item are ignored.
         */
        var key: String? = null

        val checkIcon: AppCompatImageView = itemView.findViewById(R.id.portrait_check)

        val backgroundIcon: AppCompatImageView = itemView.findViewById(R.id.portrait_background)

        val title: AppCompatTextView = itemView.findViewById(R.id.portrait_title)

        val content: AppCompatTextView = itemView.findViewById(R.id.portrait_content)

        val background: CardView = itemView.findViewById(R.id.gradient_background)

        init {
            itemView.setOnClickListener {
                // The key is read when the click happens, so a holder rebound to another key
                // reports the new one.
                key?.let { k ->
                    val position = layoutPosition
                    holderListener(k, position)
                }
            }
        }
    }

    /**
     * Each call overwrites mContext with the parent's context before inflating.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_user_portrait, parent, false)
        return ViewHolder(itemView, listener)
    }

    /**
     * The check icon is refreshed on every bind, full or payload-only: full opacity with the check
     * drawable when flagged, half opacity with the plain circle otherwise.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        val key = targets[position]
        holder.checkIcon.alpha = if (checkMap[position]) 1.0f else 0.5f
        holder.checkIcon.setImageResource(
            if (checkMap[position])
                R.drawable.ic_user_portrait_check_16dp
            else R.drawable.ic_circle_primary_16dp
        )
        // A check-only update leaves the rest of the item untouched
        if (!payloads.contains(UPDATE_PORTRAIT_CHECK_STATUS)) {
            // The key is only refreshed on a full bind; a check-only update keeps the one set
            // earlier.
            holder.key = key

            // Index 0 is an image resource, 1 a title string and 2 a content string; any entry may
            // be null.
            val portraitInfo = getPortraitInfo(key)
            portraitInfo[0]?.let {
                holder.backgroundIcon.setImageResource(it)
            }

            // The raw key is the fallback title, replaced when a title resource exists.
            holder.title.text = key
            portraitInfo[1]?.let {
                holder.title.text = mContext.getString(it)
            }
            // Content is cleared first so a recycled holder never keeps the previous key's
            // description.
            holder.content.text = ""
            portraitInfo[2]?.let {
                holder.content.text = mContext.getString(it)
            }

            val layoutParams = holder.background.layoutParams
            // Only under FlexboxLayoutManager does a card grow to share the row's spare width;
            // other layout managers leave the params unchanged.
            if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                layoutParams.flexGrow = 1f
            }
        }
    }

    /**
     * An empty payload list makes the three-argument overload rebind every field.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBindViewHolder(holder, position, mutableListOf())
    }

    /**
     * The fallback list uses a color resource as its image entry and nulls for both strings.
     */
    private fun getPortraitInfo(portrait: String): List<Int?> {
        return when (portrait) {
            "music-upload-motor" -> listOf(
                R.drawable.ic_user_portrait_music_upload_motor,
                R.string.user_portrait_music_upload_motor_title,
                R.string.user_portrait_music_upload_motor_content
            )
            "listener" -> listOf(
                R.drawable.ic_user_portrait_listener,
                R.string.user_portrait_listener_title,
                R.string.user_portrait_listener_content
            )
            "original-musician" -> listOf(
                R.drawable.ic_user_portrait_original_musician,
                R.string.user_portrait_original_musician_title,
                R.string.user_portrait_original_musician_content
            )
            "sharer" -> listOf(
                R.drawable.ic_user_portrait_sharer,
                R.string.user_portrait_sharer_title,
                R.string.user_portrait_sharer_content
            )
            "friend-maker" -> listOf(
                R.drawable.ic_user_portrait_friend_maker,
                R.string.user_portrait_friend_maker_title,
                R.string.user_portrait_friend_maker_content
            )
            "commenter" -> listOf(
                R.drawable.ic_user_portrait_commenter,
                R.string.user_portrait_commenter_title,
                R.string.user_portrait_commenter_content
            )
            else -> listOf(R.color.colorTransparent, null, null)
        }
    }

    override fun getItemCount(): Int = targets.size

    /**
     * Clearing the flags drops every visible check; any selection list held by the caller is left
     * as it was.
     */
    fun setTargets(targets: List<String>) {
        this.targets = targets
        checkMap.clear()
        for (i in 0..targets.size) {
            checkMap.add(false)
        }
        notifyDataSetChanged()
    }

    /**
     * Toggles rather than sets, so two clicks on one item restore it; a position outside checkMap
     * throws IndexOutOfBoundsException.
     */
    fun checkItem(position: Int) {
        checkMap[position] = !checkMap[position]
        notifyItemChanged(position, UPDATE_PORTRAIT_CHECK_STATUS)
    }

    companion object {
        /**
         * Passed as the change payload and matched with contains in onBindViewHolder to pick the
         * check-only path.
         */
        private const val UPDATE_PORTRAIT_CHECK_STATUS = "check"
    }
}
