/*
 * Supplies a fixed two-page ViewPager2 that holds a follower list and a following list, each a
 * FriendFragment created for its FriendStatus.
 */
package com.syrino.ringtone.module.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.syrino.ringtone.module.profile.view.FriendFragment
import com.syrino.ringtone.module.profile.view.FriendStatus
import com.syrino.ringtone.utils.LogUtils

/**
 * 这个是用于管理粉丝和关注列表页的ViewPager的
 */
class FriendFragStateAdapter(fragmentActivity: FragmentActivity): FragmentStateAdapter(
    fragmentActivity
) {
    override fun createFragment(position: Int): Fragment {
        // Position 0 is FOLLOWER and 1 is FOLLOWING. Any other index is logged through
        // LogUtils.wtf and falls back to FOLLOWER.
        return when(position) {
            0 -> FriendFragment.newInstance(FriendStatus.FOLLOWER)
            1 -> FriendFragment.newInstance(FriendStatus.FOLLOWING)
            else -> {
                LogUtils.wtf("What the heck are you doing??")
                FriendFragment.newInstance(FriendStatus.FOLLOWER)
            }
        }
    }

    override fun getItemCount(): Int {
        // Fixed at 2, so ViewPager2 only asks for positions 0 and 1.
        return 2
    }
}
