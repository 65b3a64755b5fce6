/*
 * Paged RecyclerView adapter for account search results: it binds avatar, name, hot count and
 * follow icon per row, and forwards taps on the row or its follow button to one
 * OnItemClickListener, with the bound position read from the view's tag. Items match by accountId
 * and count as unchanged when equal. A "follow" payload leads to refreshFollowState after the full
 * bind.
 */
package com.syrino.ringtone.module.search.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.account.SearchAccount
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel

class SearchUserAdapter : PagedListAdapter<SearchAccount, SearchUserAdapter.ViewHolder>(SearchAccountDiffCallback),
  View.OnClickListener {

  /**
   * Taken from the parent in onCreateViewHolder, which runs before any holder is bound, so the
   * bind can use it.
   */
  @SuppressLint("StaticFieldLeak")
  private lateinit var mContext: Context
  private var itemClickListener: OnItemClickListener? = null

  companion object {
    /**
     * Identity is accountId; contents compare with equals, so any changed field triggers a rebind.
     */
    val SearchAccountDiffCallback = object : DiffUtil.ItemCallback<SearchAccount>() {
      override fun areItemsTheSame(oldItem: SearchAccount, newItem: SearchAccount) = oldItem.accountId == newItem.accountId

      override fun areContentsTheSame(oldItem: SearchAccount, newItem: SearchAccount) = oldItem == newItem
    }
  }

  /**
   * Must be set before the first click, because onClick dereferences it with !!.
   */
  fun setOnItemClickListener(listener: OnItemClickListener) {
    itemClickListener = listener
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    mContext = parent.context
    return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user_search, parent, false))
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
    // The default super call runs the full two-argument bind, so the payload handling only adds to
    // it.
    super.onBindViewHolder(holder, position, payloads)
    if (payloads.isNotEmpty()) {
      if (payloads[0] == "follow") {
        refreshFollowState(holder)
      }
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // getItem is null for a position that is not loaded; the holder then keeps whatever it showed
    // before.
    getItem(position)?.apply {
      holder.avatar.setImageURI(accountAvatar)
      holder.userName.text = accountName
      holder.hot.text = hot.toString()
      FollowViewModel.updateImageViewForSearch(holder.followButton, mContext, followed)
      holder.itemView.setOnClickListener(this@SearchUserAdapter)
      holder.itemView.findViewById<AppCompatImageView>(R.id.followButton).setOnClickListener(this@SearchUserAdapter)
      // The position goes into both tags so the one shared onClick can tell which row was tapped.
      holder.itemView.tag = position
      holder.itemView.findViewById<AppCompatImageView>(R.id.followButton).tag = position
    }
  }

  /**
   * Both ids forward the same way, and the listener tells them apart by view id; clicks from views
   * with any other id are ignored.
   */
  override fun onClick(v: View) {
    val position = v.tag as Int
    when (v.id) {
      R.id.followButton -> itemClickListener!!.onClick(v, position)
      R.id.searchUserItem -> itemClickListener!!.onClick(v, position)
    }
  }

  fun refreshFollowState(holder: ViewHolder) {

  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: SimpleDraweeView = itemView.findViewById(R.id.avatar)
    val userName: TextView = itemView.findViewById(R.id.userName)
    val hot: TextView = itemView.findViewById(R.id.hot)
    val followButton: AppCompatImageView = itemView.findViewById(R.id.followButton)
  }

  interface OnItemClickListener {
    fun onClick(view: View, position: Int)
  }

}
