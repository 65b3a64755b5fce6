/*
 * Draws each Auth as a row with a platform icon, a title, the account name and an action button.
 * The list is diffed by key through ListAdapter. Tapping the button passes the row's Auth and
 * position to the lambda supplied by the activity. A phone row always gets the "change" button. A
 * QQ or WeChat row shows the bind style when openId is empty and the bound style otherwise.
 * mContext is set while creating holders and read while binding them.
 */
package com.syrino.ringtone.module.setting

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.model.auth.Auth

/**
 * 账户绑定界面的列表数据适配器
  */
class AccountBindingAdapter(
    private val bindItemClickListener: (Auth, Int) -> Unit
) : ListAdapter<Auth, AccountBindingAdapter.AccountBindingViewHolder>(getDiffCallback()) {
    /**
     * Assigned in onCreateViewHolder and read in onBindViewHolder, which RecyclerView only calls
     * for a holder it has already created.
     */
    private lateinit var mContext: Context

    /**
     * 列表项视图层信息
     */
    class AccountBindingViewHolder(
        itemView: View,
        bindItemClickListener: (Auth, Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        //当前数据项
        var auth: Auth? = null

        //左侧圆形框背景视图
        val circleBackground = itemView.findViewById<View>(R.id.circleBackground)

        //左侧圆形框内第三方登录图标
        val circleIcon = itemView.findViewById<AppCompatImageView>(R.id.circleIcon)

        //绑定的第三方帐号平台媒体名称
        val bindingTitle = itemView.findViewById<TextView>(R.id.bindingTitle)

        //绑定的第三方帐号名称
        val bindingContent = itemView.findViewById<TextView>(R.id.bindingContent)

        //绑定/解绑的按钮的左侧图标
        val cornerLeftIcon = itemView.findViewById<AppCompatImageView>(R.id.cornerLeftIcon)

        //绑定/解绑的按钮的文本描述内容
        val cornerText = itemView.findViewById<TextView>(R.id.cornerText)

        //绑定/解绑的按钮的布局对象实例
        val cornerBackground = itemView.findViewById<ConstraintLayout>(R.id.cornerBackground)

        //绑定/解绑的按钮
        val changeBindingButton = itemView.findViewById<View>(R.id.changeBindingButton)
            ?.apply {
                // auth is read when the button is tapped, not when the holder is made, so a
                // recycled holder reports the item it was last bound to; a tap before any bind is
                // ignored.
                setOnClickListener { auth?.let { bindItemClickListener(it, layoutPosition) } }
            }
    }

    /**
     * 设置列表布局文件
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountBindingViewHolder {
        mContext = parent.context
        return AccountBindingViewHolder(
            LayoutInflater.from(mContext)
                .inflate(
                    R.layout.item_auth_platform_info, parent, false
                ),
            bindItemClickListener
        )
    }

    /**
     * 设置列表各项视图的样式，包括左侧图标样式、右侧按钮的样式
     */
    override fun onBindViewHolder(holder: AccountBindingViewHolder, position: Int) {
        // holder.auth is set first so the button click refers to this row's item.
        currentList[position]
            .apply {
                holder.auth = this
                //根据条目类型设置左侧图标
                when (this.key) {
                    "phone" -> {
                        // mutate() gives this row its own drawable state, so setting the tint does
                        // not recolour other views that share the same background. The background
                        // must be a GradientDrawable or the cast throws. Phone rows use one colour
                        // whatever their openId.
                        holder.bindingTitle?.text = "手机号"
                        (holder.circleBackground?.background?.mutate() as GradientDrawable).setColor(
                            ContextCompat.getColor(
                                mContext,
                                R.color.colorDraftsText
                            )
                        )
                        holder.circleIcon
                            ?.setImageResource(R.drawable.ic_phone)

                    }
                    "qq" -> {
                        // The QQ circle uses the QQ colour when bound (non-empty openId) and the
                        // unbound colour otherwise.
                        holder.bindingTitle?.text = "QQ"
                        (holder.circleBackground?.background?.mutate() as GradientDrawable).setColor(
                            ContextCompat.getColor(
                                mContext,
                                if (openId.isNotEmpty()) R.color.colorQQBackground else R.color.colorUnBindBackground
                            )
                        )
                        holder.circleIcon
                            ?.setImageResource(R.drawable.ic_qq)
                    }
                    "wechat" -> {
                        // Same rule as QQ, with the WeChat colour.
                        holder.bindingTitle?.text = "微信"
                        (holder.circleBackground?.background?.mutate() as GradientDrawable).setColor(
                            ContextCompat.getColor(
                                mContext,
                                if (openId.isNotEmpty()) R.color.colorWeChatBackground else R.color.colorUnBindBackground
                            )
                        )
                        holder.circleIcon
                            ?.setImageResource(R.drawable.ic_wechat)
                    }
                }
                // The else branch sets VISIBLE again because a recycled holder may still be GONE
                // from an item without a name.
                if (name.isEmpty()) {
                    holder.bindingContent?.visibility = View.GONE
                } else {
                    holder.bindingContent?.visibility = View.VISIBLE
                    holder.bindingContent?.text = name
                }

                // Sets the button's text, colour, left icon and background. Example: key "wechat"
                // with openId "" gives " 绑定", white text, the icon shown and the gradient
                // background; with openId "abc" it gives "已绑定", black text and no icon. Every
                // branch sets each property, so recycled rows never keep a previous state.
                if (this.key == "phone") {
                    holder.cornerText?.text = " 更换"
                    holder.cornerText?.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.colorBlack
                        )
                    )
                    holder.cornerLeftIcon?.visibility = View.GONE
                    holder.cornerBackground?.setBackgroundResource(R.drawable.bg_normal_round_followed)
                } else if (openId.isEmpty()) {
                    holder.cornerText?.text = " 绑定"
                    holder.cornerText?.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.colorWhite
                        )
                    )
                    holder.cornerLeftIcon?.visibility = View.VISIBLE
                    holder.cornerBackground?.setBackgroundResource(R.drawable.bg_gradient_round_follow)
                } else {
                    holder.cornerText?.text = "已绑定"
                    holder.cornerText?.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.colorBlack
                        )
                    )
                    holder.cornerLeftIcon?.visibility = View.GONE
                    holder.cornerBackground?.setBackgroundResource(R.drawable.bg_normal_round_followed)
                }
            }

    }
}

/**
 * Rows match by key, so a changed openId on the "qq" row rebinds that row in place instead of
 * removing and inserting it. Contents are compared with equals.
 */
private fun getDiffCallback() = object : DiffUtil.ItemCallback<Auth>() {
    override fun areItemsTheSame(oldItem: Auth, newItem: Auth) = oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: Auth, newItem: Auth) = oldItem == newItem
}
