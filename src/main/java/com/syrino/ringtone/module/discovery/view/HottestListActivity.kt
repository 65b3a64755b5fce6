/*
 * Shows a vertical list of works for the "hot" tag above a horizontal strip of accounts, under a
 * collapsing app bar whose header fades as the list scrolls. onCreate sets up the toolbar and both
 * RecyclerViews before it registers any LiveData observer, so the lateinit adapters exist when
 * data arrives. HottestViewModel supplies the work list and the account list. PlayCtrlViewModel's
 * play event and now-playing metadata drive the Lottie indicator and the adapter's playing and
 * nowPlaying fields. Taps in the list are routed by view type to start playback, open
 * PlayerActivity, show a more-action sheet or open other list screens.
 */
package com.syrino.ringtone.module.discovery.view

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.adapter.HotAccountAdapter
import com.syrino.ringtone.module.discovery.adapter.HottestPagedListAdapter
import com.syrino.ringtone.module.discovery.viewmodel.HottestViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

class HottestListActivity : AppCompatActivity(R.layout.activity_hottest_list) {
    /**
     * Scoped to this activity through ViewModelProvider and created on first access, so the same
     * instance outlives configuration changes.
     */
    val hottestViewModel: HottestViewModel by lazy {
        ViewModelProvider(this)[HottestViewModel::class.java]
    }
    private lateinit var adapter: HottestPagedListAdapter
    /**
     * Built through InjectorUtils on first use; observers and click handlers all read playback
     * state from this one instance.
     */
    val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this)
    }
    private lateinit var hotAccountAdapter: HotAccountAdapter
    /**
     * Assigned on each emission of the work source; reading it before the first emission throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pepperWorks: List<PepperWork>
    /**
     * Used to build the work source, to fetch the current list handed to playback, and as a suffix
     * of the log label, giving "HottestListActivityhot".
     */
    private val defaultTag = "hot"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Both init calls must come before the observers below, because those observers write to
        // the adapters these calls create.
        initToolbar()
        initRecyclerView()

        val playState = findViewById<LottieAnimationView>(R.id.playState)
        // The animation is loaded once and set to loop forever; the play-event observer only
        // starts or pauses it.
        playState.setAnimation("playing.json")
        playState.repeatCount = ValueAnimator.INFINITE
        playCtrlViewModel.playItemEvent.observe(this) {
            if (it.peekContent()) {
                findViewById<LottieAnimationView>(R.id.playState).playAnimation()
            } else {
                findViewById<LottieAnimationView>(R.id.playState).pauseAnimation()
            }
        }

        // Each emission replaces the adapter's list and the cached pepperWorks together.
        hottestViewModel.createWorkSourceByTag(this, defaultTag).observe(this) {
            adapter.submitList(it)
            pepperWorks = it
        }

        playCtrlViewModel.playItemEvent.observe(this) {
            val playing = it.peekContent()
            LogUtils.d("AVATAR_FRAGMENT $playing")
            adapter.playing = playing
        }

        // The metadata id is converted to Long and stored on the adapter.
        playCtrlViewModel.nowPlayingMetadata.observe(this) {
            LogUtils.d("AVATAR: ${0}")
            adapter.nowPlaying = it.id.toLong()
        }

        hottestViewModel.getHotAccount(this).observe(this) {
            // Only SUCCESS updates the account strip; loading and error emissions leave the strip
            // as it is.
            when (it.status) {
                Status.SUCCESS -> {
                    hotAccountAdapter.submitList(it.data)
                }
                else -> {}
            }
        }
    }

    private fun initToolbar() {
        findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener {
            finish()
        }
        findViewById<AppCompatImageButton>(R.id.player).setOnClickListener {
            // PlayerActivity opens only when metadata exists and its title is not "Previewing";
            // otherwise a short toast gives a hint.
            if (playCtrlViewModel.nowPlayingMetadata.value != null && playCtrlViewModel.nowPlayingMetadata.value!!.title != "Previewing") {
                startActivity(Intent(this, PlayerActivity::class.java))
            } else {
                Toast.makeText(this, resources.getString(R.string.player_select_music_hint), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // verticalOffset is 0 when expanded and grows more negative while collapsing. For example,
        // a 56px toolbar, a 72px title and a scrollView top of 328px give a total of -200, so an
        // offset of -100 gives alpha 1 - 0.5 = 0.5.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollViewOffset = getTotalScrollViewOffset()
            val alpha = 1 - verticalOffset.toFloat() / totalScrollViewOffset
            LogUtils.println("verticalOffset $verticalOffset $totalScrollViewOffset $alpha")
            // An exact match counts as fully collapsed: the scrim is removed, the collapsed title
            // is shown and the normal title is hidden.
            if (verticalOffset == totalScrollViewOffset) {
                val collapsingToolbarLayout =
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
                collapsingToolbarLayout.contentScrim =
                    null
                findViewById<TextView>(R.id.toolbarCollapsedTitle).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.toolbarNormalTitle).visibility = View.GONE
                findViewById<View>(R.id.hottestTop).alpha = alpha
            } else if (verticalOffset != 0) {
                findViewById<View>(R.id.hottestTop).alpha = alpha
                findViewById<TextView>(R.id.toolbarCollapsedTitle).visibility =
                    View.GONE
                findViewById<TextView>(R.id.toolbarNormalTitle).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.hottestTop).alpha = alpha
            }
        }
    }

    /**
     * Uses measured view heights and positions, so before layout the toolbar height and scrollView
     * top read as 0.
     */
    private fun getTotalScrollViewOffset(): Int {
        // The status bar height is looked up but not used in the result
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        resources.getDimensionPixelSize(resourceId)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val toolbarHeight = toolbar.height
        // The title band is a fixed 24dp, converted to pixels for the current screen density.
        val titleHeight = PxUtils.dip2px(this, 24f)
        val scrollViewTop = findViewById<ConstraintLayout>(R.id.scrollView).top
        return toolbarHeight + titleHeight - scrollViewTop
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            RecyclerViewUtils.getFadeInUpAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            RecyclerViewUtils.getDefaultItemDecoration(this)
        )

        // The callback receives the tapped work, its adapter position and the view type that was
        // tapped, and branches on the view type.
        adapter = HottestPagedListAdapter { work, position, viewType ->
            when (viewType) {
                ViewType.ITEM -> {
                    val pepperWork = playCtrlViewModel.nowPlayingPepperWork
                    // Tapping the work already loaded in the player opens PlayerActivity instead
                    // of starting it again.
                    if (pepperWork != null && pepperWork.workId == work.workId) {
                        startActivity(Intent(this, PlayerActivity::class.java))
                    } else {
                        // Playback starts only when the adapter holds a list and the view model
                        // returns a current list for the tag. Otherwise playMedia stays null and
                        // nothing is logged.
                        if (adapter.currentList?.snapshot() != null) {
                            val pgaes = hottestViewModel.getCurrentList(defaultTag)
                            val playMedia = pgaes?.let {
                                playCtrlViewModel.playMedia(
                                    work,
                                    it
                                )
                            }

                            if (playMedia == true) {
                                // A default mode is set only when none has been chosen, so a mode
                                // the user picked is kept.
                                if (playCtrlViewModel.currentMode.value == null) {
                                    playCtrlViewModel.setDefaultMode()
                                }

                                // Analytics and backend logging both run only after playMedia
                                // returns true, and both use the same class-plus-tag label.
                                FireBaseUtils.get().logWithoutBackend(
                                    FireBaseEvent.CLICK,
                                    work,
                                    "${this::class.java.simpleName}$defaultTag"
                                )
                                // The backend log returns LiveData observed with this activity as
                                // owner; each of its statuses is ignored.
                                BackendLogUtils.log(
                                    this,
                                    Action.CLICK,
                                    "${this::class.java.simpleName}$defaultTag",
                                    work
                                ).observe(this) {
                                    when (it.status) {
                                        Status.LOADING -> {
                                        }
                                        Status.SUCCESS -> {
                                        }
                                        Status.ERROR -> {
                                        }
                                    }
                                }
                            }
                        }
                        // The account id is recorded for any tap on a work that is not already
                        // loaded, even when playback did not start.
                        playCtrlViewModel.accountId = work.accountId
                    }
                }
                ViewType.AVATAR_COVER -> {
                    // The avatar cover plays or pauses the current item and does not change the
                    // selection.
                    playCtrlViewModel.toggleCurrentPlaybackState()
                }
                ViewType.MORE_ACTION -> {
                    // The sheet takes its work from the snapshot at the tapped position and is
                    // skipped when requireLogin returns true.
                    adapter.currentList?.snapshot()?.let {
                        if (!AccountUtils.requireLogin(this@HottestListActivity)) {
                            val items = MoreActionItemUtils.getMoreActionItems()
                            MoreActionFragment(it[position], items, Channel.HOT).show(
                                supportFragmentManager,
                                "more_action_default"
                            )
                        }
                    }
                }
                ViewType.FOOTER_RECOMMEND -> {
                    // The footers open RecommendListActivity with 2 here and with 1 for the editor
                    // footer.
                    startActivity(RecommendListActivity.newIntent(this, 2))
                }
                ViewType.FOOTER_LOOK_AROUND -> {
                    // Look-around goes back to the previous screen.
                    onBackPressed()
                }
                ViewType.FOOTER_HOTTEST -> {
                    // Starts another instance of this same activity on top of the current one.
                    startActivity(Intent(this, HottestListActivity::class.java))
                }
                ViewType.FOOTER_EDITOR -> {
                    startActivity(RecommendListActivity.newIntent(this, 1))
                }
                else -> {}
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The account strip gets its own horizontal LayoutManager, because a RecyclerView cannot
        // share a LayoutManager instance with another RecyclerView.
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        findViewById<RecyclerView>(R.id.hotAccountRecyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.hotAccountRecyclerView).itemAnimator =
            RecyclerViewUtils.getFadeInUpAnimator()
        findViewById<RecyclerView>(R.id.hotAccountRecyclerView).addItemDecoration(
            RecyclerViewUtils.getDefaultItemDecoration(this)
        )
        hotAccountAdapter =
            HotAccountAdapter()

        findViewById<RecyclerView>(R.id.hotAccountRecyclerView).adapter = hotAccountAdapter
    }
}
