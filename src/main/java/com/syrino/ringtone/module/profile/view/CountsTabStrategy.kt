/*
 * Sets the text of the first two tabs from the observer's title templates, filling in the first or
 * second number of the count pair.
 */
package com.syrino.ringtone.module.profile.view

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class CountsTabStrategy(
    private val observer: CountsObserver,
    private val pair: Pair<Int, Int>
) :
    TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(
        tab: TabLayout.Tab,
        i: Int
    ) {
        // Position 0 uses pair.first and position 1 uses pair.second. For example, with a template
        // ending in %d and pair (3, 5), the tabs end in 3 and 5. Any other position returns
        // without setting text.
        when (i) {
            0 -> {
                tab.text = String.format(observer.titles[0], pair.first)
            }
            1 -> {
                tab.text = String.format(observer.titles[1], pair.second)
            }
            else -> {
                return
            }
        }
    }
}
