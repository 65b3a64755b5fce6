/*
 * Full-screen activity with the same two-tab layout as ExtractFragment: online extraction and
 * local video upload. A FragmentStateAdapter creates the pages and a TabLayoutMediator labels
 * them. Unlike the sheet, it has no arguments to pass on. The first page is built by
 * OnlineExtractFragment.newInstance() with no download flag, file name or link, and the activity
 * has no close button or height logic.
 */
package com.syrino.ringtone.module.extract.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.module.enjoy.view.UploadLocalVideoFragment
import androidx.fragment.app.Fragment

class OnlineExtractActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_extract)
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.apply {
            // Pages are owned by the activity's fragment manager and are recreated from saved
            // state by the adapter.
            adapter = object : FragmentStateAdapter(this@OnlineExtractActivity) {
                override fun getItemCount(): Int {
                    return 2
                }

                override fun createFragment(position: Int): Fragment {
                    return when (position) {
                        0 -> OnlineExtractFragment.newInstance()
                        else -> UploadLocalVideoFragment()
                    }
                }
            }
        }


        val tab = findViewById<TabLayout>(R.id.tabLayout)
        val pager = findViewById<ViewPager2>(R.id.viewPager)
        // Index 0 must match the online page in createFragment. Any other index is labelled as
        // local video.
        TabLayoutMediator(tab, pager) { tabV, index ->
            when (index) {
                0 -> {
                    tabV.text = resources.getString(R.string.online_extract)
                }
                else -> {
                    tabV.text = resources.getString(R.string.local_video)
                }
            }
        }.attach()
    }

}
