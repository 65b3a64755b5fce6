/*
 * Creates one MessageFragment per pager position, where positions 0, 1 and 2 match the index of
 * FAVORITE, FOLLOW and COMMENT. Any other position is logged and falls back to FAVORITE, and
 * getItemCount fixes the pager at three pages.
 */
package com.syrino.ringtone.module.message.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syrino.ringtone.utils.LogUtils

class MessageFragStateAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
	override fun createFragment(position: Int): Fragment {
		return when (position) {
			0 -> MessageFragment.newInstance(MessagePageType.FAVORITE)
			1 -> MessageFragment.newInstance(MessagePageType.FOLLOW)
			2 -> MessageFragment.newInstance(MessagePageType.COMMENT)
			else -> {
				LogUtils.wtf("What the heck are you doing??")
				MessageFragment.newInstance(MessagePageType.FAVORITE)
			}
		}
	}

	override fun getItemCount(): Int = 3
}
