/*
 * Lets the user preview pendants over their avatar and reports whether the pendant changed. The
 * caller's avatar and starting pendant URLs arrive as intent extras. The starting pendant is
 * seeded into a PointViewModel LiveData, and its observer redraws the pendant and sets the
 * activity result on each change. Below it, a ViewPager with one PendantFragment per pendant type
 * is linked to a TabLayout.
 */
package com.syrino.ringtone.module.userlevel.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.R
import com.syrino.ringtone.module.home.adapter.MainPagerAdapter
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

private const val USER_AVATAR = "user_avatar"
private const val PENDANT_URL = "pendant_url"
/**
 * Type codes handed to PendantFragment, one per tab.
 */
private const val NORMAL_PENDANT_TYPE = 2
private const val SPECIFIC_PENDANT_TYPE = 3

/**
 * The avatar with its pendant above two tabs of pendants. A pendant set in either tab is handed
 * back to the caller as "update_pendant".
 */
class PendantActivity : AppCompatActivity(R.layout.activity_pendant) {

    private val pointViewModel by viewModels<PointViewModel>()

    companion object {
        fun newIntent(context: Context, avatarUrl: String, pendantUrl: String): Intent =
            Intent(context, PendantActivity::class.java).apply {
                putExtra(USER_AVATAR, avatarUrl)
                putExtra(PENDANT_URL, pendantUrl)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to an empty string.
        val avatarUrl = intent.getStringExtra(USER_AVATAR) ?: ""
        val pendantUrl = intent.getStringExtra(PENDANT_URL) ?: ""
        findViewById<TextView>(R.id.toolbarTitle).text = "我的挂件"
        findViewById<AppCompatImageButton>(R.id.leftToolbarButton).setOnClickListener {
            finish()
        }
        findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(avatarUrl)
        // The seed is skipped on recreation because the retained ViewModel already holds the
        // current pendant, and reseeding would overwrite a change.
        if (savedInstanceState == null) pointViewModel.pendantUrl.value = pendantUrl
        pointViewModel.pendantUrl.observe(this) {
            findViewById<SimpleDraweeView>(R.id.pendantLayout).setImageURI(it)
            // The result is compared against the original extra and rewritten on every change, so
            // only the last value counts when the activity finishes. Picking a new pendant and
            // then the original again ends with RESULT_CANCELED.
            if (it != pendantUrl) setResult(RESULT_OK, Intent().putExtra("update_pendant", it))
            else setResult(RESULT_CANCELED)
        }

        // Titles are read by index, so the array needs at least two entries, in the same order as
        // the fragments added below.
        val titles = resources.getStringArray(R.array.pendant_tab_titles)
        val pagerAdapter = MainPagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(PendantFragment.newInstance(avatarUrl, NORMAL_PENDANT_TYPE), titles[0])
        pagerAdapter.addFragment(PendantFragment.newInstance(avatarUrl, SPECIFIC_PENDANT_TYPE), titles[1])
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }
}
