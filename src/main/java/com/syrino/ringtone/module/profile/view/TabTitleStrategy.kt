/*
 * Labels each tab with its title template filled with zero, which is used before any counts
 * arrive.
 */
package com.syrino.ringtone.module.profile.view

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class TabTitleStrategy(private val titles: Array<String>) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, i: Int) {
        // Looks up titles by tab position, so the array needs an entry for every page.
        tab.text = String.format(titles[i], 0)
    }
}
