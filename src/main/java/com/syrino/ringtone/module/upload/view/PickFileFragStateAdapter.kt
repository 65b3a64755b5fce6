/*
 * Supplies a two-page ViewPager2 with PickFileFragment pages: position 0 shows audio files,
 * position 1 video files, and any other position is logged and falls back to a video page.
 */
package com.syrino.ringtone.module.upload.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syrino.ringtone.utils.LogUtils

class PickFileFragStateAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    /**
     * Must match the positions handled in createFragment.
     */
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            0 -> {
                PickFileFragment.newInstance(PickFileType.AUDIO)
            }
            1 -> PickFileFragment.newInstance(PickFileType.VIDEO)
            else -> {
                LogUtils.wtf("What the heck are you doing??")
                PickFileFragment.newInstance(PickFileType.VIDEO)
            }
        }
    }

}
