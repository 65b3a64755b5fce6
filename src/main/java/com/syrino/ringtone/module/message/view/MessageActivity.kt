/*
 * Hosts the three message pages in a ViewPager2 with a tab strip, and remembers which page is
 * shown. The starting page comes from the saved state, else from the intent extra set by
 * newIntent, else FAVORITE. A page-change callback keeps currentType current as the user swipes.
 * onResume moves the pager to that page, and onSaveInstanceState stores it under the same key as
 * the intent extra, so both sources are read the same way.
 */
package com.syrino.ringtone.module.message.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.module.message.viewmodel.MessageViewModel

/**
 * One key serves both the launch extra and the saved-state bundle.
 */
private const val MESSAGE_ACTIVITY_EXTRA_TYPE = "message_activity_extra_type"

class MessageActivity : AppCompatActivity(R.layout.activity_message) {

    // store current page
    private lateinit var currentType: MessagePageType
    private lateinit var mediator: TabLayoutMediator
    private val messageViewModel: MessageViewModel by viewModels()

    companion object {
        // Builds the launch intent; type picks the first page shown, because onResume selects
        // currentType.index.
        fun newIntent(context: Context, type: MessagePageType): Intent {
            return Intent(context, MessageActivity::class.java).apply {
                putExtra(MESSAGE_ACTIVITY_EXTRA_TYPE, type)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val stateAdapter = MessageFragStateAdapter(this)
        findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = stateAdapter
        }

        // The array needs an entry for each of the adapter's three positions, or the lookup below
        // throws.
        val titles = resources.getStringArray(R.array.activity_massage_tab_titles)
        mediator = TabLayoutMediator(
            findViewById(R.id.tabLayout),
            findViewById(R.id.viewPager)
        ) { tab, position ->
            tab.text = titles[position]
        }
        mediator.attach()

        // register page change callback to modify
        // current type
        findViewById<ViewPager2>(R.id.viewPager)
            .registerOnPageChangeCallback(
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // Any position without a page type falls back to FAVORITE.
                        currentType = MessagePageType.fromInt(position) ?: MessagePageType.FAVORITE
                    }
                }
            )

        // The lateinit currentType must be set here, because onResume and onSaveInstanceState both
        // read it.
        currentType = (savedInstanceState?.getSerializable(MESSAGE_ACTIVITY_EXTRA_TYPE)
            ?: intent.getSerializableExtra(
            MESSAGE_ACTIVITY_EXTRA_TYPE
        ) ?: MessagePageType.FAVORITE) as MessagePageType

        // return to main activity
        findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener {
            // Unlike the Up button, which only finishes, this exit and onBackPressed report
            // RESULT_OK to the caller.
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // false switches pages without the scroll animation; for example, COMMENT gives index 2,
        // the third tab.
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(currentType.index, false)
    }

    override fun onBackPressed() {
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(MESSAGE_ACTIVITY_EXTRA_TYPE, currentType)
    }

}
