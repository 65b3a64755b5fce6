/*
 * Shows a list of works followed by one extra footer row with three links. The links' icons,
 * titles and click actions depend on the tag the adapter was built with. Ordinary rows are created
 * and bound by BaseListAdapter. This adapter only reserves the final position for the footer,
 * inflates it and hands it the last work. A footer click calls the same listener as item clicks,
 * passing that work, the footer's layout position and a ViewType that tells the caller which link
 * was chosen.
 */
package com.syrino.ringtone.module.discovery.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BaseListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

/**
 * View type of the footer row, matched in both getItemViewType and onCreateViewHolder to route
 * that row away from the base class.
 */
const val ITEM_FOOTER_RECOMMEND = -1
/**
 * The tag only decides what the footer's links show and report; the listener is shared by the base
 * class rows and the footer.
 */
class RecommendListAdapter(
    private val tag: String?,
    private val addItemChildClickListener:
    (pepperWork: PepperWork, position: Int, viewType: ViewType) -> Unit
) : BaseListAdapter(addItemChildClickListener) {

    override fun getItemViewType(position: Int): Int {
        // itemCount here is the overridden count that includes the footer, so with 5 works the
        // count is 6, position 5 is the footer and positions 0 to 4 fall through to the base type.
        return if (itemCount > 0 && position == itemCount - 1) {
            ITEM_FOOTER_RECOMMEND
        } else {
            super.getItemViewType(position)
        }
    }

    // One extra row for the footer when the list is not empty
    override fun getItemCount(): Int {
        return if (super.getItemCount() > 0) super.getItemCount() + 1 else super.getItemCount()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_FOOTER_RECOMMEND) {
            // Stores the parent's context in the shared mContext field, as this branch returns
            // without reaching the base onCreateViewHolder.
            mContext = parent.context
            val view =  LayoutInflater.from(mContext).inflate(
                R.layout.layout_footer_music_list, parent, false
            )
            // The holder receives the tag and listener once, at creation; its work stays null
            // until onBindViewHolder sets it.
            return FooterViewHolder(view, tag, addItemChildClickListener)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * The footer is given the last work of the list, which its links pass on when clicked.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is FooterViewHolder) {
            // The footer sits one past the last work, so position - 1 is that work; if the lookup
            // yields null the holder keeps whatever work it had, possibly null, and its links then
            // do nothing.
            val pepperWork = getItem(position - 1) ?: return
            holder.pepperWork = pepperWork
        } else {
            // Ordinary rows, and their payloads, are passed unchanged to the base class.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * The views are looked up as nullable, so any view missing from the inflated layout is skipped
     * by the safe calls below instead of failing.
     */
    class FooterViewHolder(itemView: View,
                           tag: String?,
                           addItemChildClickListener: (pepperWork: PepperWork, position: Int, viewType: ViewType) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        val firstIcon: AppCompatImageView? = itemView.findViewById(R.id.firstIcon)
        val firstTitle: TextView? = itemView.findViewById(R.id.firstTitle)
        val secondIcon: AppCompatImageView? = itemView.findViewById(R.id.secondIcon)
        val secondTitle: TextView? = itemView.findViewById(R.id.secondTitle)
        val thirdIcon: AppCompatImageView? = itemView.findViewById(R.id.thirdIcon)
        val thirdTitle: TextView? = itemView.findViewById(R.id.thirdTitle)

        val firstFooterLayout: LinearLayout? = itemView.findViewById(R.id.firstFooterLayout)
        val secondFooterLayout: LinearLayout? = itemView.findViewById(R.id.secondFooterLayout)
        val thirdFooterLayout: LinearLayout? = itemView.findViewById(R.id.thirdFooterLayout)

        /**
         * Read when a link is clicked, not when the listener is set, so rebinding the holder
         * changes what later clicks pass on.
         */
        var pepperWork: PepperWork? = null
        init {
            // Only "dailyRecommend" and "editorChoice" fill in the links; any other tag, including
            // null, keeps the layout's own icons and titles and attaches no click listeners.
            when (tag) {
                "dailyRecommend" -> {
                    firstIcon?.setImageResource(R.drawable.ic_editor_rating)
                    firstTitle?.text = "编辑精选"

                    secondIcon?.setImageResource(R.drawable.ic_hottest_list)
                    secondTitle?.text = "最热榜单"

                    thirdIcon?.setImageResource(R.drawable.ic_look_around)
                    thirdTitle?.text = "随便看看"

                    // With dailyRecommend the three links report FOOTER_EDITOR, FOOTER_HOTTEST and
                    // FOOTER_LOOK_AROUND, in that order.
                    firstFooterLayout?.setOnClickListener {
                        pepperWork?.let {
                            // layoutPosition is read at click time, so it is the footer's current
                            // position in the layout rather than the one it had when created.
                            addItemChildClickListener(
                                it,
                                layoutPosition,
                                ViewType.FOOTER_EDITOR
                            )
                        }
                    }

                    secondFooterLayout?.setOnClickListener {
                        pepperWork?.let {
                            addItemChildClickListener(
                                it,
                                layoutPosition,
                                ViewType.FOOTER_HOTTEST
                            )
                        }
                    }

                    thirdFooterLayout?.setOnClickListener {
                        pepperWork ?.let {
                            addItemChildClickListener(it, layoutPosition,
                                ViewType.FOOTER_LOOK_AROUND
                            )
                        }
                    }
                }
                "editorChoice" -> {
                    firstIcon?.setImageResource(R.drawable.ic_hottest_list)
                    firstTitle?.text = "最热榜单"

                    secondIcon?.setImageResource(R.drawable.ic_daily_recommend)
                    secondTitle?.text = "每日推荐"

                    thirdIcon?.setImageResource(R.drawable.ic_look_around)
                    thirdTitle?.text = "随便看看"

                    // With editorChoice the order becomes FOOTER_HOTTEST, FOOTER_RECOMMEND,
                    // FOOTER_LOOK_AROUND, so the same slot leads to a different ViewType depending
                    // on the tag.
                    firstFooterLayout?.setOnClickListener {
                        pepperWork?.let {
                            addItemChildClickListener(
                                it,
                                layoutPosition,
                                ViewType.FOOTER_HOTTEST
                            )
                        }
                    }

                    secondFooterLayout?.setOnClickListener {
                        pepperWork?.let {
                            addItemChildClickListener(
                                it,
                                layoutPosition,
                                ViewType.FOOTER_RECOMMEND
                            )
                        }
                    }

                    thirdFooterLayout?.setOnClickListener {
                        pepperWork?.let {
                            addItemChildClickListener(
                                it,
                                layoutPosition,
                                ViewType.FOOTER_LOOK_AROUND
                            )
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
