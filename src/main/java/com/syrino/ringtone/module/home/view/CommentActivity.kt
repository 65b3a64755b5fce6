/*
 * Shows one work's comment screen: a collapsing header with the author's profile, playback and
 * action buttons, and a paged, pull-to-refresh comment list. onCreate works out which work to
 * show, from a numeric "workId" query parameter, a work id extra or a serialized work extra, and
 * then calls loadWorkDetails. That method loads the author profile, builds the paging source on
 * CommentViewModel and calls loadComments. Taps on comment rows come back from CommentAdapter
 * through commentActionHandler, which drives liking, the reply state held in replyComment and
 * isReplying, the options menu and profile navigation. Downloads go through IoUtils and are then
 * copied into the shared MediaStore audio collection.
 */
package com.syrino.ringtone.module.home.view

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.utils.IoUtils

import ringtone.app.core.ui.account.follow.FollowStateObserver
import ringtone.app.core.ui.account.follow.FollowViewModel
import ringtone.app.core.ui.comment.adapter.CommentActionType
import ringtone.app.core.ui.comment.adapter.CommentAdapter
import ringtone.app.core.ui.comment.listener.CollectedObserver
import ringtone.app.core.ui.comment.listener.CommentMenuClickListener
import ringtone.app.core.ui.comment.listener.FavoriteClickListener
import ringtone.app.core.ui.comment.listener.FollowClickListener
import ringtone.app.core.ui.comment.listener.MainContainerInsetsListener
import ringtone.app.core.ui.comment.listener.SendCommentClickListener
import ringtone.app.core.ui.comment.paging.CommentDataSourceFactory
import ringtone.app.core.ui.comment.paging.CommentSortMode
import ringtone.app.core.ui.comment.viewmodel.CommentViewModel
import ringtone.app.core.ui.comment.viewmodel.WorkViewModel
import ringtone.app.core.ui.common.CommentDividerItemDecoration
import ringtone.app.core.util.ClickGuard
import ringtone.app.core.util.EventLogger
import ringtone.app.core.util.LogAction
import ringtone.app.core.util.PreferenceUtils
import ringtone.app.core.util.RationaleDialog
import ringtone.app.core.util.Toaster
import ringtone.app.core.util.WorkSharer
import ringtone.app.core.util.obtainPlayerViewModel

import unnamed.ControlClickListener
import unnamed.LikeObserver

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable

import kotlin.jvm.internal.Ref

/**
 * Implements OnOffsetChangedListener to fade the header controls as the app bar collapses, and
 * OnItemSelectedListener for the sort spinner, which registers this activity in onCreate.
 */
class CommentActivity : AppCompatActivity(R.layout.activity_comment),
    AppBarLayout.OnOffsetChangedListener,
    AdapterView.OnItemSelectedListener {

    /**
     * True once the app bar has scrolled at least 20 percent; onOffsetChanged flips it so each
     * fade animation starts only when the threshold is crossed, not on every offset callback.
     */
    var collapsed = false
    /**
     * Cached total scroll range of the app bar, used as a divisor in onOffsetChanged; read in
     * onCreate and re-read there while it is still 0.
     */
    var scrollRange: Int = 0
    /**
     * Together with replyComment, marks the next sent comment as a reply; the REPLY action sets it
     * and the keyboard listener in onCreate clears it.
     */
    var isReplying: Boolean = false
    /**
     * Assigned in onCreate after loadWorkDetails may already have run on the serialized-work path;
     * this works because observers registered with the activity as owner receive values only once
     * it is at least started, after onCreate returns.
     */
    lateinit var adapter: CommentAdapter
    /**
     * Set synchronously from the serialized extra, or later when getWork succeeds on the id path;
     * reading it before either happens throws, as with any unset lateinit property.
     */
    lateinit var work: PepperWork
    /**
     * Comment being replied to, or null for a top-level comment.
     */
    var replyComment: PepperCommentWithLikeness? = null
    /**
     * Author profile of the current work, stored by loadWorkDetails once the profile request
     * succeeds; it stays null until then.
     */
    var profile: PepperProfile? = null

    private val commentViewModel: CommentViewModel by viewModels()

    /**
     * Obtained lazily through obtainPlayerViewModel rather than by viewModels(); first access
     * happens in onCreate.
     */
    private val playerViewModel by lazy {
        obtainPlayerViewModel(this)
    }

    private val workViewModel: WorkViewModel by viewModels()

    private val followViewModel: FollowViewModel by viewModels()
    /**
     * Views are looked up lazily on first access, which works only after super.onCreate has
     * inflated the layout passed to the constructor.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val titleText by lazy { findViewById<TextView>(R.id.titleText) }
    private val appbarLayout by lazy { findViewById<AppBarLayout>(R.id.appbarLayout) }
    private val background by lazy { findViewById<SimpleDraweeView>(R.id.background) }
    private val commentInfoPanel by lazy { findViewById<ConstraintLayout>(R.id.commentInfoPanel) }
    private val followButton by lazy { findViewById<MaterialButton>(R.id.followButton) }
    private val avatar by lazy { findViewById<SimpleDraweeView>(R.id.avatar) }
    private val musicCtrlContainer by lazy { findViewById<LinearLayout>(R.id.musicCtrlContainer) }
    private val playPause by lazy { findViewById<AppCompatImageView>(R.id.playPause) }
    private val skipNext by lazy { findViewById<AppCompatImageView>(R.id.skipNext) }
    private val ringtone by lazy { findViewById<AppCompatImageView>(R.id.ringtone) }
    private val share by lazy { findViewById<AppCompatImageView>(R.id.share) }
    private val download by lazy { findViewById<AppCompatImageView>(R.id.download) }
    private val favorite by lazy { findViewById<AppCompatImageView>(R.id.favorite) }
    private val favoriteText by lazy { findViewById<TextView>(R.id.favoriteText) }
    private val mainContainer by lazy { findViewById<CoordinatorLayout>(R.id.mainContainer) }
    private val spinner by lazy { findViewById<AppCompatSpinner>(R.id.spinner) }
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) }
    private val commentCountTitle by lazy { findViewById<TextView>(R.id.commentCountTitle) }
    private val no_comment_layout by lazy { findViewById<LinearLayout>(R.id.no_comment_layout) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val commentEditText by lazy { findViewById<AppCompatEditText>(R.id.commentEditText) }
    private val sendButton by lazy { findViewById<AppCompatImageView>(R.id.sendButton) }

    companion object Factory {
        /**
         * Puts the work serialized under "extra_comment_pepper_work" along with the origin string.
         * No "extra_comment_pepper_work_id" extra is added, so onCreate takes its serialized-work
         * branch for these intents and starts playback only when the origin is "search".
         */
        fun createIntent(context: Context, work: PepperWork, navigationOrigin: String): Intent {
            val intent = Intent(context, CommentActivity::class.java)
            intent.putExtra("extra_comment_pepper_work", work as Serializable)
            intent.putExtra("navigation_origin", navigationOrigin)
            return intent
        }
    }

    /**
     * Single callback passed to CommentAdapter; it receives the comment, its adapter position and
     * the control that was tapped, and dispatches on that action type.
     */
    private val commentActionHandler: (PepperCommentWithLikeness, Int, CommentActionType) -> Unit =
        { comment, position, action ->
            when (action) {
                CommentActionType.FAVORITE -> {
                    toggleLike(comment, position)
                    // Logged on every tap, both like and unlike, because toggleLike decides the
                    // direction afterwards.
                    EventLogger.getInstance().log(
                        LogAction.COMMENT_FAVORITE,
                        work,
                        this@CommentActivity.javaClass.simpleName
                    )
                }
                CommentActionType.REPLY -> {
                    // Rapid repeated taps are dropped, so the reply state and the keyboard request
                    // are not applied twice.
                    if (!ClickGuard.isFastClick(this)) {
                        replyComment = comment
                        isReplying = true
                        // The hint names the account being replied to; the keyboard listener in
                        // onCreate puts the default hint back.
                        commentEditText.hint =
                            getString(R.string.hint_reply_to, comment.pepperComment.accountName)
                        commentEditText.requestFocus()
                        // currentFocus is read after requestFocus so the keyboard is requested for
                        // whichever view took focus; if nothing has focus, no keyboard is
                        // requested.
                        val view = currentFocus
                        view?.let {
                            val imm =
                                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // Flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                            imm.showSoftInput(view, 1)
                        }
                    }
                }
                CommentActionType.MORE -> showCommentMenu(comment, position)
                CommentActionType.PORTRAIT -> {
                    startActivity(
                        ProfileActivity.createIntent(
                            this,
                            comment.pepperComment.accountId
                        )
                    )
                }
            }
        }

    /**
     * Sets the target like state to the opposite of the comment's current flag, then observes the
     * matching like or unlike request with a LikeObserver that also gets the adapter position. For
     * example, like = false gives isLiked = true, so likeComment runs and its observer gets 0 as
     * first argument; like = true leads to unlikeComment with 1.
     */
    private fun toggleLike(pepperCommentWithLikeness: PepperCommentWithLikeness, i: Int) {
        // Shared with the result observer, which reads the new like state
        val isLiked = Ref.BooleanRef().apply {
            element = !pepperCommentWithLikeness.like
        }

        if (isLiked.element) {
            commentViewModel.likeComment(
                this,
                pepperCommentWithLikeness.pepperComment.commentId,
                pepperCommentWithLikeness.pepperComment.workId
            ).observe(
                this,
                LikeObserver(
                    0,
                    i,
                    this,
                    isLiked
                )
            )
            // Returning here keeps the unlike request below from also firing.
            return
        }

        commentViewModel.unlikeComment(
            this,
            pepperCommentWithLikeness.pepperComment.commentId,
            pepperCommentWithLikeness.pepperComment.workId
        ).observe(
            this,
            LikeObserver(
                1,
                i,
                this,
                isLiked
            )
        )
    }

    /**
     * Entries depend on ownership: a comment whose accountId equals the stored
     * "current_account_id" gets comment_options_mine, and any other gets comment_options. The
     * stored id defaults to -1 when absent, so with no saved account every comment falls to
     * comment_options unless its accountId is -1.
     */
    private fun showCommentMenu(
        pepperCommentWithLikeness: PepperCommentWithLikeness,
        i: Int
    ) {
        val currentUserId = PreferenceUtils.getLong("current_account_id", -1L, this)
        val menuItems = if (pepperCommentWithLikeness.pepperComment.accountId == currentUserId)
            R.array.comment_options_mine
        else R.array.comment_options

        AlertDialog.Builder(this)
            .setItems(menuItems, CommentMenuClickListener(this, pepperCommentWithLikeness))
            .create()
            .show()
    }

    /**
     * The label resource is chosen once up front; the two branches differ only in the icon
     * drawable.
     */
    private fun updateFavoriteState(collected: Boolean) {

        val textToSetResId = if (collected) R.string.button_copied else R.string.button_copy
        if (collected) {
            favorite.setImageResource(R.drawable.ic_favorite_checked)
            favoriteText.text = getString(textToSetResId)
        } else {
            favorite.setImageResource(R.drawable.ic_favorite)
            favoriteText.text = getString(textToSetResId)
        }
    }

    /**
     * Fills the header and sets up the comment list for the current work, so work must already be
     * assigned. On success the profile request fills the header views and starts the follow-state
     * and collected-state observers. Meanwhile a CommentDataSourceFactory is stored on the view
     * model and wrapped in a LivePagedListBuilder, and each resulting PagedList goes to the
     * adapter. Last, pull-to-refresh is wired and a first loadComments runs.
     */
    fun loadWorkDetails() {

        titleText.text = work.workName

        commentViewModel.getProfile(
            this,
            work.accountId
        ).observe(this, Observer { resourceForProfile ->
            if (resourceForProfile.status == Status.SUCCESS) {
                // Only SUCCESS is handled, so the header stays empty while loading or after an
                // error.
                val profileEx = resourceForProfile.data as PepperProfileEx
                profile = profileEx.pepperProfile
                val pepperProfile = profileEx.pepperProfile

                // Blurred avatar as the header background
                val postprocessor = BlurPostProcessor(15, applicationContext, 1)
                // Fresco's BlurPostProcessor gets radius 15 and a single iteration here, so the
                // decoded avatar is blurred before it is shown as background.
                val request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(pepperProfile.account.avatar))
                    .setPostprocessor(postprocessor)
                    .build()
                // Passing the background's current controller lets Fresco reuse it instead of
                // building a new one on each profile result.
                val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(background.controller)
                    .build()
                background.controller = controller

                // These views are looked up inside commentInfoPanel, so they are the panel's own
                // avatar, name and count views.
                commentInfoPanel.findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(pepperProfile.account.avatar)
                commentInfoPanel.findViewById<TextView>(R.id.userName).text = pepperProfile.account.name
                commentInfoPanel.findViewById<TextView>(R.id.popularity).text =
                    getString(R.string.format_popularity, profileEx.accountHeat.toString())
                commentInfoPanel.findViewById<TextView>(R.id.fanCountText).text =
                    getString(
                        R.string.fan_count_format,
                        pepperProfile.followerCount.toString()
                    )
                // The follow button is hidden on the signed-in user's own works; for anyone else,
                // a FollowStateObserver updates it from the author's follow state.
                if (pepperProfile.accountId == PreferenceUtils.getLong(
                        "current_account_id", -1L, this
                    )
                ) {
                    followButton.visibility = View.GONE
                } else {
                    followViewModel.getFollowState(
                        this,
                        pepperProfile.accountId
                    ).observe(this, FollowStateObserver(followButton, this))
                }

                // Collected state is also observed in onCreate through updateFavoriteState; this
                // second observer goes through CollectedObserver.
                workViewModel.getCollected(
                    this,
                    work.workId
                ).observe(this, CollectedObserver(this))
            }
        })

        val workId = work.workId
        // The sort order is fixed at like count when the source is built.
        val mode = CommentSortMode.LIKECOUNT
        val currentAccountId = PreferenceUtils.getLong("current_account_id", -1L, this)
        // The factory lives on the view model, which also supplies loadState and viewModelScope,
        // so the data sources it creates run in the view model's scope.
        commentViewModel.commentDataSource = CommentDataSourceFactory(
            currentAccountId,
            workId,
            mode,
            commentViewModel.loadState,
            commentViewModel.viewModelScope
        )
        // Pages hold one item each after an initial hint of five, and placeholders are off, so the
        // list holds only loaded comments and the adapter never receives null items.
        val config = PagedList.Config.Builder()
            .setPageSize(1)
            .setInitialLoadSizeHint(5)
            .setEnablePlaceholders(false)
            .build()

        // Every new PagedList, including the ones after a refresh invalidates the source, replaces
        // the adapter's list through submitList.
        LivePagedListBuilder(
            commentViewModel.commentDataSource,
            config
        ).build()
            .observe(this, Observer { result ->
                adapter.submitList(result)
            })

        swipeRefresh.setOnRefreshListener {
            loadComments()
        }

        loadComments()
    }

    /**
     * Downloads the audio into the public Downloads directory under an app-name subfolder, then
     * copies it into MediaStore. For a work named "Rain", the download name is the app name plus
     * "/Rain.mp3" and the MediaStore display name is "Rain.mp3"; the name handed to the callback
     * is used as the source file path.
     */
    fun downloadWork(pepperWork: PepperWork, context: Context) {
        val fileName = getString(R.string.app_name) + "/" + pepperWork.workName + ".mp3"
        IoUtils.download(context, pepperWork.url, Environment.DIRECTORY_DOWNLOADS, fileName) { _, name ->
            saveAudioToDownloads(this, pepperWork.workName + ".mp3", name!!)
        }
    }

    /**
     * Passes the given request to RationaleDialog together with the comment-list failure message.
     */
    fun showError(request: b0.a.b) {
        RationaleDialog.show(
            this,
            request,
            R.string.toast_get_comment_list_failed
        )
    }

    fun shareWork(pepperWork: PepperWork, context: Context) {
        WorkSharer.share(pepperWork, context)
    }

    /**
     * Reloads the comment count and refreshes the paged list; it runs once from loadWorkDetails
     * and again on every pull-to-refresh. The count drives the title and the empty-state layout,
     * and the refresh status drives the swipe spinner.
     */
    fun loadComments() {
        commentViewModel.getCommentCount(this, work.workId).observe(
            this,
            Observer { resource ->
                if (resource.status == Status.SUCCESS) {
                    val total = resource.data as Long
                    commentCountTitle.text = getString(R.string.friendly_comment_count, total.toInt())
                    // A count of zero shows the empty-state layout; any other count hides it as
                    // INVISIBLE, so it still takes up layout space.
                    no_comment_layout.visibility = if (total != 0L) View.INVISIBLE else View.VISIBLE
                }
            }
        )

        // LOADING shows the spinner, and SUCCESS and ERROR both stop it, so a failed refresh does
        // not leave it spinning.
        commentViewModel.refresh().observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> swipeRefresh.isRefreshing = false
                Status.ERROR -> swipeRefresh.isRefreshing = false
                Status.LOADING -> swipeRefresh.isRefreshing = true
            }
        })
    }

    /**
     * Copies a downloaded file into the shared audio collection. It inserts a MediaStore row under
     * a fixed relative path in Music, streams the file into that row and deletes the source file
     * once copying completes. An IOException during the copy shows the failure toast; success
     * shows a toast naming the same relative path.
     */
    private fun saveAudioToDownloads(context: Context, displayName: String, filePath: String) {
        val resolver = contentResolver
        var inputStream: FileInputStream? = null
        var outputStream: OutputStream? = null
        // 设置音频名称
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
            put(MediaStore.MediaColumns.TITLE, displayName)

            // RELATIVE_PATH is a MediaStore column from API level 29; here it places the file in a
            // fixed subfolder under Music.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/\u4e38\u97f3")
        }

        // 获取音频保存的 Uri
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)

        // 写入文件
        try {
            val file = File(filePath)
            inputStream = FileInputStream(file)
            // If insert returned null, no stream is opened and the copy, the delete and the
            // success toast are all skipped.
            outputStream = uri?.let { resolver.openOutputStream(it) }
            if (outputStream != null) {
                val bufferSize = 4096
                val buffer = ByteArray(bufferSize)
                var length: Int
                // read returns the number of bytes filled, or -1 at end of file, so only the
                // filled part of the buffer is written; a 10000-byte file is written as 4096, 4096
                // and 1808 bytes.
                while (inputStream.read(buffer).also { length = it } != -1) {
                    outputStream.write(buffer, 0, length)
                }
                // 删除临时音频文件
                if (file.exists()) {
                    // The source file is removed only after the full copy has been written.
                    file.delete()
                }

                Toaster.show(context, resources.getString(R.string.ringtone_saved,
                    "Music/\u4e38\u97f3"
                ), Toast.LENGTH_LONG)
            }
        } catch (e: IOException) {
            // Handle file I/O error
            Toaster.show(
                context,
                resources.getString(R.string.ringtone_save_failed),
                Toast.LENGTH_SHORT
            )
        } finally {
            // Errors while closing are swallowed so they do not replace the result already
            // reported to the user.
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Fades the music controls and shrinks the follow button once the app bar has collapsed by 20
     * percent, and reverses this below that. The percentage uses integer math on the absolute
     * offset: with scrollRange 300, an offset of -60 gives 6000 / 300 = 20 and collapses, while
     * -59 gives 5900 / 300 = 19 and stays expanded.
     */
    override fun onOffsetChanged(view: AppBarLayout?, verticalOffset: Int) {
        // The value read in onCreate comes before layout and can be 0, so it is read again here
        // until it is non-zero.
        if (scrollRange == 0) {
            scrollRange = appbarLayout.totalScrollRange
        }
        val scrollPercentage = Math.abs(verticalOffset) * 100 / scrollRange
        if (scrollPercentage >= 20) {
            if (!collapsed) {
                collapsed = true
                musicCtrlContainer.animate().apply {
                    alpha(0.0f)
                    duration = 150L
                    start()
                }
                // The follow button goes to zero scale as well as zero alpha, so it shrinks away
                // rather than only fading.
                commentInfoPanel.findViewById<MaterialButton>(R.id.followButton).animate().apply {
                    alpha(0.0f)
                    scaleX(0.0f)
                    scaleY(0.0f)
                    duration = 150L
                    start()
                }
            }
        }
        if (scrollPercentage < 20) {
            if (collapsed) {
                collapsed = false
                musicCtrlContainer.animate().apply {
                    alpha(1.0f)
                    duration = 150L
                    start()
                }
                // Restores both alpha and scale, undoing the collapse animation.
                commentInfoPanel.findViewById<MaterialButton>(R.id.followButton).animate().apply {
                    alpha(1.0f)
                    duration = 150L
                    scaleX(1.0f)
                    scaleY(1.0f)
                    start()
                }
            }
        }
    }

    /**
     * Sets up the toolbar, header listeners, keyboard reset and playback icon, then resolves and
     * loads the work, and finally wires the click listeners and the comment list. Work must be
     * assigned before the workId == -1 fallback further down reads it, and that holds only on the
     * serialized-work branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_comment_svg)
        titleText.isSelected = true
        scrollRange = appbarLayout.totalScrollRange
        appbarLayout.addOnOffsetChangedListener(this)

        val sortArrayAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.songs,
            android.R.layout.simple_spinner_item
        )
            .apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        spinner.adapter = sortArrayAdapter
        spinner.onItemSelectedListener = this
        // Window insets for mainContainer are handled by MainContainerInsetsListener.
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, MainContainerInsetsListener(this))

        // Reset the reply target once the soft keyboard is hidden
        val keyboardVisibility: r.a.a = r.a.e(this)
        // Undoes what the REPLY action set, so a comment sent after the keyboard closes goes out
        // as a top-level comment.
        val keyboardListener = r.a.d_2 { isOpen: Boolean ->
            if (!isOpen) {
                commentEditText.setHint(R.string.hint_comment)
                replyComment = null
                isReplying = false
            }
        }
        keyboardVisibility.h.application.registerActivityLifecycleCallbacks(
            r.a.b(keyboardVisibility, keyboardVisibility.h)
        )
        keyboardVisibility.c = keyboardListener
        val decorView = keyboardVisibility.a_5
        decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardVisibility.e)

        // A true isPlaying event sets play_button and a false one sets pause_button.
        playerViewModel.isPlaying.observe(this, Observer { event ->
            if (event.content as Boolean) {
                playPause.setImageResource(R.drawable.play_button)
            } else {
                playPause.setImageResource(R.drawable.pause_button)
            }
        })

        val intentAction = intent?.action
        val appLinkData: Uri? = intent?.data
        // An app link's "workId" query parameter takes priority, and the activity finishes at once
        // if that parameter is not a valid Long. Without it, the "extra_comment_pepper_work_id"
        // extra is used, defaulting to -1, which selects the serialized-work branch below.
        val queryParameter = appLinkData?.getQueryParameter("workId")
        var workId: Long = if (queryParameter != null) {
            queryParameter.toLongOrNull() ?: run {
                finish()
                return
            }
        } else {
            intent.getLongExtra("extra_comment_pepper_work_id", -1L)
        }

        // On the id path the work is fetched and playback always starts on success, while the
        // serialized path plays only for the "search" origin. In both cases a CLICK event is
        // logged only when play returns true, and authorId is set to the work's author.
        if (workId != -1L) {
            commentViewModel.getWork(workId).observe(this, Observer { resource ->
                if (resource.status == Status.SUCCESS) {
                    work = resource.data as PepperWork
                    loadWorkDetails()
                    if (playerViewModel.play(work, Channel.MUSIC_PAGE)) {
                        EventLogger.getInstance().log(
                            LogAction.CLICK,
                            work,
                            this@CommentActivity.javaClass.simpleName
                        )
                    }
                    playerViewModel.authorId = work.accountId
                }
            })

        } else {
            work = intent.getSerializableExtra("extra_comment_pepper_work") as PepperWork
            loadWorkDetails()

            if (intent.getStringExtra("navigation_origin") == "search") {
                if (playerViewModel.play(work, Channel.MUSIC_PAGE)) {
                    EventLogger.getInstance().log(LogAction.CLICK, work, CommentActivity::class.java.simpleName)
                }
                playerViewModel.authorId = work.accountId
            }
        }

        // On the serialized path, work was assigned synchronously above, so its id can be used for
        // the collected-state request.
        if (workId == -1L) {
            workId = work.workId
        }
        // Drives updateFavoriteState from the collected result; non-success results leave the
        // current icon unchanged.
        workViewModel.getCollected(this, workId).observe(this, Observer { resource ->
            if (resource.status == Status.SUCCESS) {
                val collected = (resource.data as WorkCollected).collected
                updateFavoriteState(collected)
            }
        })

        // The playback, ringtone, share, download and avatar controls all use
        // ControlClickListener, each with its own integer code and this activity.
        playPause.setOnClickListener(ControlClickListener(0, this))
        skipNext.setOnClickListener(ControlClickListener(1, this))
        ringtone.setOnClickListener(ControlClickListener(2, this))
        share.setOnClickListener(ControlClickListener(3, this))
        followButton.setOnClickListener(FollowClickListener(this))
        download.setOnClickListener(ControlClickListener(4, this))
        sendButton.setOnClickListener(SendCommentClickListener(this))
        avatar.setOnClickListener(ControlClickListener(5, this))
        favorite.setOnClickListener(FavoriteClickListener(this))

        // The adapter gets the view model and commentActionHandler, so row taps come back into
        // this activity.
        adapter =
            CommentAdapter(
                this,
                commentViewModel,
                commentActionHandler
            )
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Add and change animations are shortened to 150 ms.
        recyclerView.itemAnimator = u.a.a.a.e().apply {
            addDuration = 150L
            changeDuration = 150L
        }

        // The divider inset is 56 dp converted to pixels with rounding; at density 3.0, 56 * 3.0 +
        // 0.5 = 168.5, which truncates to 168 px.
        recyclerView.addItemDecoration(CommentDividerItemDecoration(this, 1).apply {
            insetSize = (resources.displayMetrics.density * 56.0f + 0.5f).toInt()
        })

        // Shows a zero count until getCommentCount reports the real total.
        commentCountTitle.text = getString(R.string.friendly_comment_count, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes this activity instead of navigating to a parent
            // screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
