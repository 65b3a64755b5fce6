/*
 * Shows a list of privilege levels, each with its name and a bulleted list of its rights.
 * PrivilegeActivity builds it with newInstance, which puts the label mode and the parcelable list
 * into the arguments. onViewCreated reads them back, sets the header label and binds the list to
 * PrivilegeAdapter. The adapter keeps the context of its created holders, which getLiText needs to
 * convert dp to pixels.
 */
package com.syrino.ringtone.module.userlevel.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.model.base.user.UserPrivilege
import com.syrino.ringtone.module.userlevel.ImprovedBulletSpan
import com.syrino.ringtone.module.userlevel.LiTagHandler
import com.syrino.ringtone.utils.PxUtils

/**
 * Label modes passed as the type argument: USER_LEVEL sets the header to the level text,
 * ACHIEVEMENT_TITLE to the title text.
 */
const val USER_LEVEL = "user_level"
const val ACHIEVEMENT_TITLE = "achievement_title"
private const val PRIVILEGE_TYPE = "privilege_type"
private const val PRIVILEGE_LIST = "privilege_list"

class PrivilegeFragment : Fragment(R.layout.fragment_privilege) {
    companion object {
        fun newInstance(list: ArrayList<UserPrivilege>, type: String): Fragment {
            return PrivilegeFragment().apply {
                arguments = Bundle().apply {
                    putString(PRIVILEGE_TYPE, type)
                    putParcelableArrayList(PRIVILEGE_LIST, list)
                }
            }
        }
    }

    private var type: String? = null
    private var list = arrayListOf<UserPrivilege>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the type stays null and the list stays empty, so the header keeps its
        // layout text and no rows appear.
        arguments?.let {
            type = requireArguments().getString(PRIVILEGE_TYPE)
            list = requireArguments().getParcelableArrayList<UserPrivilege>(PRIVILEGE_LIST) as ArrayList<UserPrivilege>
        }
        type?.let {
            // Any other type string leaves the header label as the layout defines it.
            when (type) {
                USER_LEVEL -> {
                    view.findViewById<TextView>(R.id.levelTitle).text = "等级"
                }
                ACHIEVEMENT_TITLE -> {
                    view.findViewById<TextView>(R.id.levelTitle).text = "称号"
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.privilegeRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.privilegeRecyclerView).adapter =
            PrivilegeAdapter(list)
    }

    class PrivilegeAdapter(private val list: ArrayList<UserPrivilege>) :
        RecyclerView.Adapter<PrivilegeAdapter.PrivilegeViewHolder>() {
        private lateinit var mContext: Context

        /**
         * Captures the context here because getLiText reads mContext, which is lateinit and so
         * only usable after a holder has been created.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivilegeViewHolder {
            mContext = parent.context
            return PrivilegeViewHolder(
                LayoutInflater.from(mContext).inflate(
                    R.layout.item_user_privilege,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: PrivilegeViewHolder, position: Int) {
            val rightList = list[position].rightList
            val privilegeStr = StringBuilder()
            // Joins right names as bullet lines, with a newline between them and none after the
            // last: rights A, B, C give "• A\n• B\n• C". An empty right list falls into the else
            // branch, runs no loop iterations and binds an empty string.
            when (rightList.size) {
                1 -> {
                    privilegeStr.append("• " + rightList[0].rightName)
                }
                else -> {
                    for (i in rightList.indices) {
                        if (i == rightList.size - 1)
                            privilegeStr.append("• " + rightList[i].rightName)
                        else
                            privilegeStr.append("• " + rightList[i].rightName + "\n")
                    }
                }
            }
            // Safe calls skip any row view the item layout does not contain.
            holder.privilegeName?.text = list[position].levelName
            holder.privilegeContent?.text = privilegeStr.toString()
        }

        override fun getItemCount() = list.size

        /**
         * Parses the HTML in legacy mode from API 24 (N) upward, and with LiTagHandler on older
         * versions. It then swaps every BulletSpan for an ImprovedBulletSpan built from 2 dp and 8
         * dp converted to pixels, keeping each span's start and end.
         */
        private fun getLiText(html: String): SpannableStringBuilder {
            val context = mContext
            val text: Spanned
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                text = Html.fromHtml(html, null, LiTagHandler())
            }
            val spannableText = SpannableStringBuilder(text)
            val bulletSpans =
                spannableText.getSpans(0, spannableText.length, BulletSpan::class.java)
            for (span in bulletSpans) {
                val start = spannableText.getSpanStart(span)
                val end = spannableText.getSpanEnd(span)
                // The old span is removed before the new one is set on the same range, so each
                // bullet carries one span, not two.
                spannableText.removeSpan(span)
                spannableText.setSpan(
                    ImprovedBulletSpan(
                        PxUtils.dip2px(context, 2f),
                        PxUtils.dip2px(context, 8f)
                    ),
                    start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            return spannableText
        }

        class PrivilegeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Nullable because findViewById returns null when the item layout lacks the id.
             */
            val privilegeName: TextView? = itemView.findViewById(R.id.privilegeName)
            val privilegeContent: TextView? = itemView.findViewById(R.id.privilegeContent)
        }
    }
}
