/*
 * Runs a search screen that shows trending keywords until a query is submitted, then switches to a
 * two-page pager of music and user results. Hot words from SearchViewModel become chips. Tapping a
 * chip submits its text through the SearchView, so typed and tapped searches both go through
 * onQueryTextSubmit. That handler hides the trending panel, shows the pager, passes the query to
 * both result fragments and closes the keyboard. The close button clears the query and brings the
 * trending panel back.
 */
package com.syrino.ringtone.module.search.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.search.viewmodel.SearchViewModel
import com.syrino.ringtone.utils.PxUtils

/**
 * Extra key written by the public newIntent; nothing in this activity reads it back.
 */
private const val CURRENT_PLAYLIST_TAG = "current_playlist_tag"

class SearchActivity : AppCompatActivity(R.layout.activity_search) {

    companion object {
        /**
         * Private, so callers outside must use the overload that also puts the tag extra.
         */
        private fun newIntent(context: Context) = Intent(context, SearchActivity::class.java)

        fun newIntent(context: Context, tag: String) = newIntent(context).apply {
            putExtra(CURRENT_PLAYLIST_TAG, tag)
        }
    }

    private val searchViewModel by viewModels<SearchViewModel>()
    /**
     * Cached page instances that onQueryTextSubmit forwards queries to; see the note in
     * initViewPager for when they get filled.
     */
    private var musicFragment: SearchMusicFragment? = null
    private var userFragment: SearchUserFragment? = null
    /**
     * These lazy lookups work only after super.onCreate has inflated the layout given to the
     * constructor, so none may be touched before that call.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val keywordContainer by lazy { findViewById<ChipGroup>(R.id.keywordContainer) }
    private val hotSearchTitle by lazy { findViewById<TextView>(R.id.hotSearchTitle) }
    private val hotMusicTitle by lazy { findViewById<TextView>(R.id.hotMusicTitle) }
    private val cancel by lazy { findViewById<TextView>(R.id.cancel) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.viewPager) }
    private val searchView by lazy { findViewById<SearchView>(R.id.searchView) }
    private val hotSearchAndMusic by lazy { findViewById<LinearLayout>(R.id.hotSearchAndMusic) }
    private val musicAndUserContainer by lazy { findViewById<LinearLayout>(R.id.musicAndUserContainer) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)
        initUI()
        // Each successful emission appends chips to whatever the group already holds; loading and
        // error states add nothing.
        searchViewModel.getHotSearchWord(this).observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.forEach {
                        // The fire flag picks the chip with the fire icon; any other word gets a
                        // plain chip.
                        if (it.fire)
                            keywordContainer.addView(createHotChip(it.word))
                        else
                            keywordContainer.addView(createNormalChip(it.word))
                    }
                }
                else -> {}
            }
        })
        // Only ERROR gives feedback, as a short toast; every other status is ignored.
        searchViewModel.getNetworkState().observe(this, Observer { networkState ->
            when (networkState.status) {
                Status.ERROR -> {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
                else -> {}
            }
        })
        supportFragmentManager.beginTransaction()
                .replace(R.id.hotSearchContainer, HotSearchFragment())
                .commit()
    }

    private fun initUI() {
        hotSearchTitle.paint.isFakeBoldText = true
        hotMusicTitle.paint.isFakeBoldText = true
        // initViewPager must run before initTab, because TabLayoutMediator.attach throws if the
        // pager has no adapter yet.
        initViewPager()
        initTab()
        initSearchView()
        cancel.setOnClickListener {
            finish()
        }
    }

    private fun initTab() {
        // Position 0 is the music tab and any other position is the user tab, the same split
        // createFragment uses.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            when (position) {
                0 -> tab.text = resources.getString(R.string.tab_title_music)
                else -> tab.text = resources.getString(R.string.tab_title_user)
            }
        }.attach()
    }

    private fun initViewPager() {
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return 2
            }

            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> {
                        // The fragment is built once and then reused, so the field and the pager
                        // page are the same object.
                        if (musicFragment == null) musicFragment = SearchMusicFragment()
                        musicFragment as SearchMusicFragment
                    }
                    else -> {
                        if (userFragment == null) userFragment = SearchUserFragment()
                        userFragment as SearchUserFragment
                    }
                }
            }
        }
        // Both pages are created up front. musicFragment and userFragment stay null until
        // createFragment runs for their position or a submit finds a page restored from saved state.
        viewPager.offscreenPageLimit = 2
    }

    private fun initSearchView() {
        // Reaches the SearchView's inner text field by its appcompat id so its colours and size
        // can be set.
        val editText = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.colorTextBlackDrafts50))
        editText.setTextColor(ContextCompat.getColor(this, R.color.colorSearchTextColor))
        editText.textSize = 14f
        // Returning true marks the submit as handled, so SearchView does not run its default
        // search action.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                hotSearchAndMusic.visibility = View.GONE
                musicAndUserContainer.visibility = View.VISIBLE
                // If no page of a type is attached yet, firstOrNull leaves the field null and that
                // page simply misses this query.
                musicFragment = musicFragment
                        ?: supportFragmentManager.fragments.filterIsInstance<SearchMusicFragment>().firstOrNull()
                userFragment = userFragment
                        ?: supportFragmentManager.fragments.filterIsInstance<SearchUserFragment>().firstOrNull()
                musicFragment?.refreshData(query!!)
                userFragment?.refreshData(query!!)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is closed using the window token of the decor view.
                val view = window.peekDecorView()
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                return true
            }

            // Typing does nothing; results refresh only on submit.
            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })
        val closeButton: ImageView = searchView.findViewById(R.id.search_close_btn)
        // Set on click listener
        closeButton.setOnClickListener {
            // Passing false for submit clears the text without firing onQueryTextSubmit, so no
            // empty search runs.
            searchView.setQuery("", false)
            hotSearchAndMusic.visibility = View.VISIBLE
            musicAndUserContainer.visibility = View.GONE
        }
    }

    /**
     * Builds a keyword chip whose click sets the query with submit true, which runs
     * onQueryTextSubmit; the visibility changes after it repeat what the submit handler already
     * did.
     */
    private fun createNormalChip(keyword: String): Chip {
        return Chip(this).apply {
            text = keyword
            setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.colorChipText))
            setChipBackgroundColorResource(R.color.colorSearchBackground)
            setOnClickListener {
                searchView.setQuery(text, true)
                hotSearchAndMusic.visibility = View.GONE
                musicAndUserContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts from a normal chip, so clicking it behaves the same, then adds the red fire icon
     * sized to 16dp converted to pixels.
     */
    private fun createHotChip(keyword: String): Chip {
        return createNormalChip(keyword).apply {
            chipIcon = ResourcesCompat.getDrawable(this@SearchActivity.resources, R.drawable.ic_fire_red_16dp, null)
            chipIconSize = PxUtils.dip2px(this@SearchActivity, 16f).toFloat()
        }
    }
}
