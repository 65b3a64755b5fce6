/*
 * Shows the friend lists in a pager with tabs. Until counts arrive, the tab labels are the title
 * templates filled with zero, and each update from the view model rebuilds them. onCreate sets the
 * adapter, attaches an initial mediator and registers an observer on the counts that swaps in a
 * count-aware mediator. The selected page is kept in currentType, which starts from the launch
 * extra, and onResume moves the pager back to that page.
 */
package com.syrino.ringtone.module.profile.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.module.profile.FriendFragStateAdapter
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel

class FollowsActivity : AppCompatActivity(R.layout.activity_follows) {

    private lateinit var currentType: FriendStatus
    private val followViewModel: FollowViewModel by viewModels()
    /**
     * Replaced and reattached by CountsObserver on every counts update. It must be assigned in
     * onCreate, because the observer calls detach on the existing value.
     */
    internal lateinit var mediator: TabLayoutMediator

    companion object {
        /**
         * The FriendStatus is stored as a Serializable extra, which onCreate reads back to choose
         * the page to open on.
         */
        fun newIntent(
            context: Context,
            type: FriendStatus
        ) = Intent(context, FollowsActivity::class.java).also {
            it.putExtra(FOLLOWS_ACTIVITY_EXTRA_TYPE, type)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.run {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = "好友列表"
        val leftButton = findViewById<AppCompatImageButton>(R.id.leftToolbarButton)
        leftButton.setOnClickListener {
            finish()
        }

        val viewpagerAdapter = FriendFragStateAdapter(this)
        val vp = findViewById<ViewPager2>(R.id.viewPager)
        vp.adapter = viewpagerAdapter
        val tableLayout = findViewById<TabLayout>(R.id.tabLayout)

        val titles = resources.getStringArray(R.array.activity_follow_tab_titles)
        mediator = TabLayoutMediator(
            tableLayout, findViewById<ViewPager2>(R.id.viewPager),
            TabTitleStrategy(titles)
        )
        mediator.attach()

        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // A position with no matching FriendStatus falls back to FOLLOWER, so onResume
                // always gets a valid index. For example, page 1 maps to FOLLOWING.
                currentType = FriendStatus.fromInt(position) ?: FriendStatus.FOLLOWER
            }
        })

        // Requires the extra set by newIntent; if the extra is missing, this cast throws.
        currentType = intent.getSerializableExtra(FOLLOWS_ACTIVITY_EXTRA_TYPE) as FriendStatus
        followViewModel.counts.observe(this, com.syrino.ringtone.module.profile.view.CountsObserver(this, titles))
    }

    override fun onResume() {
        super.onResume()
        // On every resume, goes back to the requested or last selected page, with smoothScroll set
        // to false.
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(currentType.index, false)
    }
}
