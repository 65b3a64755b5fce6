/*
 * Shows one of three recommendation lists, chosen by an int extra: a paged event list loaded by
 * tag, or a plain list of editor choices or AI daily picks. onCreate reads the extras and sets up
 * the toolbar. It then swaps in a fixed tag for the editor and AI modes, builds exactly one of two
 * adapters and subscribes the matching LiveData. The other adapter stays an uninitialized
 * lateinit, so every later use branches on loadType the same way initRecyclerView did. Playback
 * state from PlayCtrlViewModel drives a Lottie indicator and the adapter's highlight, and the
 * collapsing app bar fades the header and swaps titles as it scrolls.
 */
package com.syrino.ringtone.module.discovery.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.base.BaseActivity
import com.syrino.ringtone.module.discovery.adapter.RecommendListAdapter
import com.syrino.ringtone.module.discovery.adapter.RecommendPagedListAdapter
import com.syrino.ringtone.module.discovery.viewmodel.RecommendViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.DateUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

/**
 * Intent extra key for the list mode; its value is one of the three constants below, and a missing
 * extra reads as NORMAL_LIST.
 */
private const val LOAD_TYPE = "load_editor_or_ai_recommend"
/**
 * NORMAL_LIST uses the paged adapter and the view model's tag queue; EDITOR_LIST and AI_LIST use
 * the plain adapter.
 */
private const val NORMAL_LIST = 0
private const val EDITOR_LIST = 1
private const val AI_LIST = 2

/**
 * 展示 (loadType)：
 *   0 活动推荐（分页列表，按 tag 加载）
 *   1 编辑推荐
 *   2 AI 推荐
 */
class RecommendListActivity : BaseActivity(R.layout.activity_recommend_list) {

    companion object {
        /**
         * Bare intent with no extras; the public overloads build on it.
         */
        private fun newIntent(context: Context): Intent {
            return Intent(context, RecommendListActivity::class.java)
        }

        /**
         * No title extra is set, so initToolbar falls back to the string resources for the mode.
         */
        fun newIntent(context: Context, loadEditorOrAiRecommend: Int) = newIntent(context).apply {
            putExtra(LOAD_TYPE, loadEditorOrAiRecommend)
        }

        /**
         * A two-argument call such as newIntent(this, EDITOR_LIST) matches both this overload and
         * the previous one; Kotlin picks the previous one because it needs no default values.
         */
        fun newIntent(context: Context, loadEditorOrAiRecommend: Int, title: String? = null) = newIntent(context).apply {
            putExtra(LOAD_TYPE, loadEditorOrAiRecommend)
            putExtra("title", title)
        }

        /**
         * 指定推荐类型、标题与 tag 的跳转
         */
        fun newIntent(context: Context, loadType: Int, title: String? = null, tag: String) = newIntent(context).apply {
            putExtra(LOAD_TYPE, loadType)
            putExtra("title", title)
            putExtra("tag", tag)
        }

        /**
         * 加入可以接受描述的
         */
        fun newIntent(context: Context, loadType: Int, title: String? = null, tag: String, desc: String?) = newIntent(context).apply {
            // The description ends up as the banner subtitle, and only in NORMAL_LIST mode when it
            // is not empty.
            putExtra(LOAD_TYPE, loadType)
            putExtra("title", title)
            putExtra("tag", tag)
            putExtra("desc", desc)
        }
    }

    /**
     * Scoped to this activity, so each RecommendListActivity instance gets its own
     * RecommendViewModel.
     */
    val recommendViewModel by lazy {
        ViewModelProvider(this).get(RecommendViewModel::class.java)
    }
    val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this)
    }
    /**
     * Only one of these two adapters is initialized, chosen by loadType in initRecyclerView.
     */
    private lateinit var listAdapter: RecommendListAdapter
    private lateinit var pagedListAdapter: RecommendPagedListAdapter
    /**
     * Starts as NORMAL_LIST and is replaced from the intent in onCreate.
     */
    private var loadType: Int = 0
    private var title: String? = null
    /**
     * Taken from the "tag" extra, then overwritten with a fixed tag for the editor and AI modes.
     */
    private var defaultTag: String? = null
    private var description: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the status bar, which the header and offset math below
        // account for.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        intent?.let {
            loadType = it.getIntExtra(LOAD_TYPE, NORMAL_LIST)
            title = it.getStringExtra("title")
            defaultTag = it.getStringExtra("tag")
            description = it.getStringExtra("desc")
        }

        // Runs before defaultTag is overwritten; that works because its click listeners read
        // defaultTag only when tapped.
        initToolbar()

        // 设置 default Tag
        defaultTag = when (loadType) {
            // These fixed tags also end up in the log source ids, the adapter, and the channel for
            // the more-action sheet; for example, AI_LIST logs under
            // "RecommendListActivitydailyRecommend".
            EDITOR_LIST -> "editorChoice"
            AI_LIST -> "dailyRecommend"
            else -> defaultTag
        }

        // Must run after loadType and defaultTag are final, because it picks the adapter and
        // passes defaultTag to RecommendListAdapter.
        initRecyclerView()

        when (loadType) {
            AI_LIST -> {
                val background: CoordinatorLayout = findViewById(R.id.recommendBackground)
                background.setBackgroundResource(R.drawable.bg_light_gradient_background)
                // Starts the AI request; its result arrives through aiRecommendList below.
                recommendViewModel.getAIRecommend(this, defaultTag!!)
                // The play-all button is made visible only after a list has been delivered.
                recommendViewModel.aiRecommendList.observe(this, Observer {
                    listAdapter.submitList(it)
                    findViewById<AppCompatImageView>(R.id.playAllButton).visibility = View.VISIBLE
                })
                // Only the AI mode shows the day-of-month label.
                findViewById<TextView>(R.id.dayOfMouth).apply {
                    visibility = View.VISIBLE
                    text = DateUtils.getDayOfMouth()
                }
            }

            EDITOR_LIST -> {
                val background: CoordinatorLayout = findViewById(R.id.recommendBackground)
                background.setBackgroundResource(R.drawable.bg_editor_choice_background)
                // Same flow as the AI branch, with editorChoiceList carrying the result.
                recommendViewModel.getEditorChoices(this, defaultTag!!)
                recommendViewModel.editorChoiceList.observe(this, Observer {
                    listAdapter.submitList(it)
                    findViewById<AppCompatImageView>(R.id.playAllButton).visibility = View.VISIBLE
                })
            }

            NORMAL_LIST -> {
                val background: CoordinatorLayout = findViewById(R.id.recommendBackground)
                background.setBackgroundResource(R.drawable.bg_editor_choice_background)
                // Needs the tag extra in this mode; the list is requested under the "event"
                // category for that tag.
                recommendViewModel.createWorkSourceByTag(this, "event", defaultTag!!).observe(this, Observer {
                    pagedListAdapter.submitList(it)
                    // Checked on every page-list emission; a null or empty description leaves the
                    // subtitle untouched.
                    description?.let { text ->
                        if (text != "") {
                            findViewById<TextView>(R.id.bannerSubTitle).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.bannerSubTitle).text = description
                        }
                    }
                })
            }
        }



        // Loops the playing animation indefinitely; playItemEvent below only starts and pauses it.
        val playingAnimView = findViewById<LottieAnimationView>(R.id.playState)
        playingAnimView.setAnimation("playing.json")
        playingAnimView.repeatCount = LottieDrawable.INFINITE
        playCtrlViewModel.playItemEvent.observe(this, Observer {
            val isPlaying = it.peekContent()
            LogUtils.d("AVATAR_FRAGMENT $isPlaying")
            if (isPlaying) {
                findViewById<LottieAnimationView>(R.id.playState).playAnimation()
            } else {
                findViewById<LottieAnimationView>(R.id.playState).pauseAnimation()
            }

            // Touches only the adapter that initRecyclerView created for this loadType.
            when (loadType) {
                NORMAL_LIST -> pagedListAdapter.playing = isPlaying
                else -> listAdapter.playing = isPlaying
            }
        })

        // Converts the metadata id to Long to match the adapter's nowPlaying field.
        playCtrlViewModel.nowPlayingMetadata.observe(this, Observer {
            LogUtils.d("AVATAR: 0")
            when (loadType) {
                NORMAL_LIST -> pagedListAdapter.nowPlaying = it.id.toLong()
                else -> listAdapter.nowPlaying = it.id.toLong()
            }
        })

        // If networkState is null, nothing is observed; only ERROR shows a toast.
        recommendViewModel.networkState?.observe(this, Observer {
            when (it.status) {
                Status.ERROR -> Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                else -> {
                }
            }
        })
    }

    private fun initToolbar() {
        findViewById<AppCompatImageButton>(R.id.backToMain).apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<AppCompatImageButton>(R.id.player).apply {
            setOnClickListener {
                // Opens the player only when something is loaded and its title is not
                // "Previewing"; otherwise it shows a hint toast.
                if (playCtrlViewModel.nowPlayingMetadata.value == null || playCtrlViewModel.nowPlayingMetadata.value!!.title == "Previewing") {
                    Toast.makeText(this@RecommendListActivity, this@RecommendListActivity.resources.getString(R.string.player_select_music_hint), Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent(this@RecommendListActivity, PlayerActivity::class.java))
                }
            }
        }

        findViewById<AppCompatImageView>(R.id.playAllButton).apply {
            setOnClickListener {
                // In paged mode, the queue comes from the view model's getCurrentList for
                // defaultTag and playback starts at its first element; the adapter snapshot only
                // gates the call.
                if (loadType == NORMAL_LIST) {
                    val currentList = pagedListAdapter.currentList
                    if (currentList != null) {
                        if (currentList.snapshot() != null) {
                            val curList = recommendViewModel.getCurrentList(defaultTag!!)
                            if (curList != null) {
                                val first = curList[0]
                                playCtrlViewModel.playMedia(first, curList)
                                playCtrlViewModel.accountId = first.accountId
                            }
                        }
                    }
                } else {
                    val curList = listAdapter.currentList
                    // In plain mode, an empty list returns without starting playback.
                    val first = curList.firstOrNull() ?: return@setOnClickListener
                    playCtrlViewModel.playMedia(first, curList)
                    playCtrlViewModel.accountId = first.accountId
                }
            }
        }

        // A title extra fills both toolbar titles. Without one, EDITOR_LIST uses the editor
        // strings, and every other mode uses the AI title for both.
        title?.let {
            findViewById<TextView>(R.id.toolbarNormalTitle).text = it
            findViewById<TextView>(R.id.toolbarCollapsedTitle).text = it
        } ?: kotlin.run {
            findViewById<TextView>(R.id.toolbarNormalTitle).text = if (loadType == EDITOR_LIST) {
                resources.getString(R.string.editor_rating_title)
            } else {
                resources.getString(R.string.ai_recommend_title)
            }
            findViewById<TextView>(R.id.toolbarCollapsedTitle).text = if (loadType == EDITOR_LIST) {
                resources.getString(R.string.editor_rating_collapsed_title)
            } else {
                resources.getString(R.string.ai_recommend_title)
            }
        }

        // AppBarLayout reports 0 when fully expanded and negative offsets as it collapses. The
        // range it is compared with comes from getTotalScrollViewOffset, not from AppBarLayout
        // itself.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val totalScrollRange = getTotalScrollViewOffset()
            // Header alpha runs from 1 at rest to 0 at the computed range; with a range of -300
            // and an offset of -150, alpha is 1 - 0.5 = 0.5.
            val transparent: Float = 1 - (verticalOffset.toFloat() / totalScrollRange)

            LogUtils.println("verticalOffset $verticalOffset $totalScrollRange $transparent")
            // Only an offset exactly equal to the range shows the collapsed title. An offset of 0
            // changes only the alpha, and any other offset restores the normal title.
            when (verticalOffset) {
                totalScrollRange -> {
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).apply {
                        // Removes the collapsing toolbar's scrim drawable so nothing is drawn over
                        // the collapsed bar.
                        contentScrim = null
                    }
                    findViewById<TextView>(R.id.toolbarCollapsedTitle).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.toolbarNormalTitle).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.recommendHead).apply {
                        this.alpha = transparent
                    }
                }
                0 -> {
                    findViewById<ConstraintLayout>(R.id.recommendHead).apply {
                        this.alpha = transparent
                    }
                }
                else -> {
                    findViewById<ConstraintLayout>(R.id.recommendHead).apply {
                        this.alpha = transparent
                    }
                    findViewById<TextView>(R.id.toolbarCollapsedTitle).visibility = View.GONE
                    findViewById<TextView>(R.id.toolbarNormalTitle).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Returns, in pixels, the offset treated as fully collapsed: toolbar height plus 24dp minus
     * the top of scrollView. For example, 168 + 72 - 540 gives -300, which matches the negative
     * offsets the app bar reports.
     */
    private fun getTotalScrollViewOffset(): Int {
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        val toolbarHeight = findViewById<MaterialToolbar>(R.id.toolbar).height
        // 24dp converted to pixels for the current screen density.
        val toolbarPadding = PxUtils.dip2px(this, 24f)

        LogUtils.d("verticalOffset Detail: ${toolbarHeight} $toolbarPadding ${findViewById<ConstraintLayout>(R.id.scrollView).top}")

        // Recomputed on every offset callback, so it uses the laid-out toolbar height and
        // scrollView position.
        return (toolbarHeight + toolbarPadding - findViewById<ConstraintLayout>(R.id.scrollView).top)
    }

    private fun initRecyclerView() {
        val context = this
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
        }
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = RecyclerViewUtils.getFadeInUpAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(RecyclerViewUtils.getDefaultItemDecoration(context))
        // The adapter is chosen once, and every later use of the adapters branches on loadType the
        // same way.
        if (loadType != NORMAL_LIST) {
            // Receives defaultTag, which in this branch is always one of the two fixed tags.
            listAdapter = RecommendListAdapter(defaultTag) { data, position, type ->
                when (type) {
                    ViewType.ITEM -> {
                        // 点击正在播放的作品时直接进入播放页
                        playCtrlViewModel.nowPlayingPepperWork?.let {
                            // Tapping the work that is already playing opens the player and
                            // returns from this callback only.
                            if (it.workId == data.workId) {
                                startActivity(Intent(this, PlayerActivity::class.java))
                                return@RecommendListAdapter
                            }
                        }

                        val currentList = listAdapter.currentList
                        // The adapter's own list is passed straight to playMedia as the queue.
                        if (playCtrlViewModel.playMedia(data, currentList)) {
                            // 模式选择
                            if (playCtrlViewModel.currentMode.value == null) {
                                playCtrlViewModel.setDefaultMode()
                            }

                            // firebase
                            val clzName = this::class.java.simpleName
                            // Mode defaulting, both logs and the level check run only when
                            // playMedia returns true; here the source id is
                            // "RecommendListActivity" followed by the fixed tag, for example
                            // "RecommendListActivityeditorChoice".
                            FireBaseUtils.get()
                                .logWithoutBackend(FireBaseEvent.CLICK, data, "$clzName${if (defaultTag != null) defaultTag else ""}")
                            // backend log
                            BackendLogUtils.log(this, Action.CLICK, "$clzName$defaultTag".plus(""), data)
                                .observe(this, {
                                    when(it.status) {
                                        Status.SUCCESS -> {}
                                        Status.LOADING -> {}
                                        Status.ERROR -> {}
                                    }
                                })

                            checkUserLevelUp()
                        }

                        // Set after every tap that reaches this point, even when playMedia
                        // returned false.
                        playCtrlViewModel.accountId = data.accountId
                    }
                    ViewType.AVATAR_COVER -> {
                        // 头像状态控制
                        playCtrlViewModel.toggleCurrentPlaybackState()
                    }
                    ViewType.MORE_ACTION -> {
                        val currentList = listAdapter.currentList
                        // more action
                        if (AccountUtils.requireLogin(this)) {
                            return@RecommendListAdapter
                        }

                        // 加载
                        val item = MoreActionItemUtils.getMoreActionItems()
                        // Opens the sheet for the work at the tapped position, with a channel
                        // derived from the tag by pageToChannel.
                        MoreActionFragment(
                            currentList[position],
                            item,
                            BackendLogUtils.pageToChannel(defaultTag!!)
                        ).show(this.supportFragmentManager, "more_action_default")
                    }
                    // Footer rows navigate elsewhere: the hottest list, back to the previous
                    // screen, or a new instance of this activity in another mode.
                    ViewType.FOOTER_HOTTEST -> {
                        startActivity(Intent(this, HottestListActivity::class.java))
                    }
                    ViewType.FOOTER_LOOK_AROUND -> {
                        this.onBackPressed()
                    }
                    ViewType.FOOTER_EDITOR -> {
                        // Resolves to the two-argument overload, so the new screen takes its title
                        // from the editor string resources.
                        startActivity(RecommendListActivity.newIntent(this, EDITOR_LIST))
                    }
                    ViewType.FOOTER_RECOMMEND -> {
                        startActivity(RecommendListActivity.newIntent(this, AI_LIST))
                    }
                    else -> {
                    }
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        } else {
            // Paged mode, where each tap reads the view model's tag queue rather than the
            // adapter's paged list.
            pagedListAdapter = RecommendPagedListAdapter { data, position, type ->
                when (type) {
                    ViewType.ITEM -> {
                        // 点击正在播放的作品时直接进入播放页
                        playCtrlViewModel.nowPlayingPepperWork?.let {
                            if (it.workId == data.workId) {
                                startActivity(Intent(this, PlayerActivity::class.java))
                                return@RecommendPagedListAdapter
                            }
                        }

                        val currentList = pagedListAdapter.currentList
                        if (currentList != null) {
                            if (currentList.snapshot() != null) {
                                // The queue handed to playMedia is the view model's list for
                                // defaultTag; a null list skips playback, mode defaulting and both
                                // logs.
                                val curList = recommendViewModel.getCurrentList(defaultTag!!)
                                if (curList != null && playCtrlViewModel.playMedia(data, curList)) {
                                    // 模式选择
                                    if (playCtrlViewModel.currentMode.value == null) {
                                        playCtrlViewModel.setDefaultMode()
                                    }

                                    // firebase
                                    val clzName = this::class.java.simpleName
                                    // The source id is "RecommendListActivity" followed by the tag
                                    // taken from the intent.
                                    FireBaseUtils.get()
                                        .logWithoutBackend(FireBaseEvent.CLICK, data, "$clzName${if (defaultTag != null) defaultTag else ""}")
                                    // backend log
                                    BackendLogUtils.log(this, Action.CLICK, "$clzName$defaultTag".plus(""), data)
                                        .observe(this, {
                                            when(it.status) {
                                                Status.SUCCESS -> {}
                                                Status.LOADING -> {}
                                                Status.ERROR -> {}
                                            }
                                        })

                                    checkUserLevelUp()
                                }

                                // Assigned whenever the snapshot exists, even if no queue was
                                // found or playMedia returned false.
                                playCtrlViewModel.accountId = data.accountId
                            }
                        }

                    }
                    ViewType.AVATAR_COVER -> {
                        // 头像状态控制
                        playCtrlViewModel.toggleCurrentPlaybackState()
                    }
                    ViewType.MORE_ACTION -> {
                        val currentList = pagedListAdapter.currentList
                        if (currentList != null) {
                            if (currentList.snapshot() != null) {
                                // more action
                                if (AccountUtils.requireLogin(this)) {
                                    return@RecommendPagedListAdapter
                                }

                                // The work is taken from this snapshot at the tapped position, and
                                // pageToChannel needs a non-null tag.
                                val curList = currentList.snapshot()
                                // 加载
                                val item = MoreActionItemUtils.getMoreActionItems()
                                MoreActionFragment(
                                    curList[position],
                                    item,
                                    BackendLogUtils.pageToChannel(defaultTag!!)
                                ).show(this.supportFragmentManager, "more_action_default")
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter = pagedListAdapter
        }
    }
}
