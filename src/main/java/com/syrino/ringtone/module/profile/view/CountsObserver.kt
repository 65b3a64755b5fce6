/*
 * Rebuilds the link between the tab layout and the pager each time a new pair of counts arrives,
 * so the tab labels show the latest numbers. It reads and replaces the activity's mediator field,
 * and passes itself to CountsTabStrategy so the strategy can reach the title templates.
 */
package com.syrino.ringtone.module.profile.view

import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R

class CountsObserver(
    private val activity: FollowsActivity,
    val titles: Array<String>
) :
    Observer<Pair<Int, Int>> {
    override fun onChanged(pair: Pair<Int, Int>) {
        // Detaching first removes the previous mediator's listeners and tabs before the new
        // mediator attaches and repopulates the tabs.
        activity.mediator.detach()
        activity.mediator = TabLayoutMediator(
            activity.findViewById<TabLayout>(R.id.tabLayout),
            activity.findViewById<ViewPager2>(R.id.viewPager),
            CountsTabStrategy(this, pair)
        )
        activity.mediator.attach()
    }
}
