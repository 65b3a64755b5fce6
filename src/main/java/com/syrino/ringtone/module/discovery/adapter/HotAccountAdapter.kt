/*
 * Shows a ranked list of hot accounts in a ListAdapter, which diffs each new list against the old
 * one through diffCallback. Rows are matched by accountId and counted as changed when HotAccount
 * equality fails. Each bound row shows the avatar, the name and a rank built from its position
 * plus a formatted heat value. Tapping a row opens that account's ProfileActivity, but only when
 * AccountUtils.requireLogin returns false. The context used while binding is captured when a
 * holder is created, so binding depends on onCreateViewHolder having run first.
 */
package com.syrino.ringtone.module.discovery.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.account.HotAccount
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.NumberUtils

class HotAccountAdapter
    : ListAdapter<HotAccount,HotAccountAdapter.ViewHolder>(diffCallback) {
    // Set from the parent in onCreateViewHolder and read in onBindViewHolder; RecyclerView creates
    // a holder before it binds one, so the field is set before any bind reads it.
    private lateinit var mContext: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_hottest_musician, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val hotAccount = getItem(position)
        hotAccount?.let {
            holder.accountAvatar?.setImageURI(it.accountAvatar)
            holder.accountName?.text = it.accountName
            holder.accountHot?.text =
                mContext.resources.getString(R.string.account_rank_and_hot, position + 1, NumberUtils.getFormatHeatString(it.hot))
            holder.musicianItem?.setOnClickListener {
                // The profile opens only when requireLogin returns false; otherwise the tap does
                // nothing here.
                if (!AccountUtils.requireLogin(mContext)) {
                    mContext.startActivity(ProfileActivity.newIntent(mContext,hotAccount.accountId))
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val accountAvatar = itemView.findViewById<SimpleDraweeView>(R.id.accountAvatar)
        val accountName = itemView.findViewById<TextView>(R.id.accountName)
        val accountHot = itemView.findViewById<TextView>(R.id.accountHot)
        /**
         * This is the only view typed as nullable; with the safe calls in onBindViewHolder, a row
         * whose layout lacks one of these ids is still bound without that view.
         */
        val musicianItem: View? = itemView.findViewById<ConstraintLayout>(R.id.musicianItem)
    }

    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<HotAccount>() {
            override fun areItemsTheSame(oldItem: HotAccount, newItem: HotAccount): Boolean {
                // Matching on accountId keeps a row in place when the same account comes back with
                // a new rank or heat.
                return oldItem.accountId == newItem.accountId
            }

            override fun areContentsTheSame(oldItem: HotAccount, newItem: HotAccount): Boolean {
                return oldItem == newItem
            }
        }
    }
}
