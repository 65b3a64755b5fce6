/*
 * Supplies ViewPager2 with one PlayerFragment per playlist entry, reading the playlist and play
 * mode from a PlayCtrlViewModel obtained through InjectorUtils for the hosting activity. The page
 * count, page content, stable ids and the containment check all read the same playlist at call
 * time, so the pages follow whatever list the view model holds. Stable ids are the entries' workId
 * values, which lets FragmentStateAdapter match kept fragments to entries after the list changes.
 */
package com.syrino.ringtone.module.player.view

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.viewmodel.PlayMode
import com.syrino.ringtone.utils.InjectorUtils

class ViewPagerFragmentStateAdapter(private val activity: AppCompatActivity):
    FragmentStateAdapter(activity){

    /**
     * Lazy, so injection waits until the first override reads it rather than running during
     * construction.
     */
    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(activity)
    }

    override fun getItemCount(): Int {
        return playCtrlViewModel.playlist.size
    }

    override fun createFragment(position: Int): Fragment {
        val playlist = playCtrlViewModel.playlist
        // REPEAT, null and SHUFFLE pick the entry at the position, wrapped by modulo, so position
        // 5 in a 3-item playlist gives index 2. REPEAT_ONE shows the now-playing work, and if that
        // is null it falls through to the positional fallback below.
        when(playCtrlViewModel.currentMode.value) {
            // 循歌单直接根据位置，因为播放列表没变位置就没变
            PlayMode.REPEAT, null -> {
                val pepperWork = playlist[position % playlist.size]
                return PlayerFragment.newInstance(pepperWork)
            }
            PlayMode.REPEAT_ONE -> {
                playCtrlViewModel.nowPlayingPepperWork?.let {
                    return PlayerFragment.newInstance(it)
                }
            }
            PlayMode.SHUFFLE -> {
                val pepperWork = playlist[position % playlist.size]
                return PlayerFragment.newInstance(pepperWork)
            }
        }

        // Only reached when REPEAT_ONE has no now-playing work.
        val pepperWork = playlist[position % playlist.size]
        return PlayerFragment.newInstance(pepperWork)
    }

    /*
    * 这个方法是为了从缓存里面拿帖子并显示
    * */
    override fun getItemId(position: Int): Long {
        val playlist = playCtrlViewModel.playlist
        // Uses the same workId that containsItem checks, so a fragment keeps its id for as long as
        // its work stays in the playlist.
        return playlist[position % playlist.size].workId
    }


    /*
    * 判断缓存里面有没有这个东西
    * */
    override fun containsItem(itemId: Long): Boolean {
        // FragmentStateAdapter calls this after a data change to decide which saved fragments to
        // keep. A fragment is kept if any playlist entry still has its id.
        return playCtrlViewModel.playlist.any {playerWork ->
            playerWork.workId == itemId
        }
    }


}
