/*
 * Supplies the pager's three pages, each a UserPortraitFragment built for one ColdBootPage: music
 * preference at 0, user portrait at 1 and user detail at 2. Any other position is logged through
 * LogUtils.wtf and falls back to the music preference page.
 */
package com.syrino.ringtone.module.login.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syrino.ringtone.utils.LogUtils

class UserPortraitFragStateAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    /**
     * Must stay equal to the number of handled positions in createFragment.
     */
    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            0 -> UserPortraitFragment.newInstance(ColdBootPage.MUSIC_PREFERENCE)
            1 -> UserPortraitFragment.newInstance(ColdBootPage.USER_PORTRAIT)
            2 -> UserPortraitFragment.newInstance(ColdBootPage.USER_DETAIL)
            else -> {
                LogUtils.wtf("What the heck are you doing??")
                UserPortraitFragment.newInstance(ColdBootPage.MUSIC_PREFERENCE)
            }
        }
    }
}
