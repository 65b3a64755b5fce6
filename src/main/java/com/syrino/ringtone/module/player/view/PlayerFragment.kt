/*
 * Shows one work on the player page, with its cover, title, author, counts, tags, seek bar and
 * audio visualizer, and sets up the favorite, comment, playlist, more-actions and download
 * buttons. onCreate reads the work from the fragment arguments. onViewCreated then fills the views
 * from it and observes the shared play controller and the activity-scoped PlayerViewModel.
 * Playback positions from the controller move the seek bar unless the user is dragging it, and a
 * finished drag seeks the controller. Seek bar progress is in seconds, while controller positions
 * are in milliseconds.
 */
package com.syrino.ringtone.module.player.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.common.viewmodel.FavoriteViewModel
import com.syrino.ringtone.module.player.CustomHiFiVisualizer
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.TimeUtils
import com.syrino.ringtone.widget.RoundCornerSeekBar
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val CURRENT_PEPPER_WORK = "current_pepper_work"
private const val REQUEST_CODE = 1

class PlayerFragment : BaseFragment(R.layout.item_player_page) {
    /**
     * Built lazily because requireActivity() only works once the fragment is attached.
     * PlaylistFragment gets its controller through the same injector call.
     */
    internal val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    /**
     * Activity-scoped, so values that other screens of the same activity set on
     * refreshCommentCount and audioBytes reach this fragment.
     */
    private val playerViewModel by activityViewModels<PlayerViewModel>()

    internal val favoriteViewModel by activityViewModels<FavoriteViewModel>()

    protected val workApi = ApiClient.createService(PepperWorkApi::class.java)

    /**
     * Set once from the arguments in onCreate. While it is null, onViewCreated skips the
     * work-specific views and observers, and each click handler that needs the work checks it
     * again.
     */
    internal var currentPepperWork: PepperWork? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one newInstance writes. A fragment created without arguments
        // keeps currentPepperWork null.
        arguments?.let {
            currentPepperWork  = it.getParcelable(ARG_CUR_PEPPER_WORK)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSeekBar()

        // Asks for the favorite state straight away. checkFavPepperWork returns without doing
        // anything for a logged-out user.
        checkFavPepperWork()

        currentPepperWork?.let {

            // cache this and show it first
            val thumbnailRequest: RequestBuilder<Drawable> = Glide.with(requireContext())
                .load(it.coverUrls.thumb)
            // The thumbnail request is shown first, and the raw cover cross-fades over it in 500
            // ms. The full image bypasses the memory cache but is kept in Glide's disk cache under
            // DiskCacheStrategy.ALL.
            Glide.with(requireContext())
                .load(it.coverUrls.raw)
                .dontTransform()
                .thumbnail(thumbnailRequest)
                .placeholder(R.mipmap.player_placeholder)
                .transition(
                    DrawableTransitionOptions.with(
                        DrawableCrossFadeFactory.Builder(500)
                            .setCrossFadeEnabled(true).build()
                    )
                )
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById<AppCompatImageView>(R.id.musicBlurBackground))

            // Both seek bars take the work duration as their max. Progress therefore counts in the
            // same unit as duration, which the conversions in the position observer and
            // onStopTrackingTouch treat as seconds.
            requireView().findViewById<RoundCornerSeekBar>(R.id.expandSeekBar).max = it.duration.toInt()
            requireView().findViewById<RoundCornerSeekBar>(R.id.seekBar).max = it.duration.toInt()

            requireView().findViewById<TextView>(R.id.musicTitle).text = it.workName
            requireView().findViewById<TextView>(R.id.authorName).text =
                resources.getString(R.string.player_author_format, it.accountName)
            // The elapsed-time label starts at zero and changes only when the first position
            // update arrives.
            requireView().findViewById<TextView>(R.id.duration)?.text =
                NowPlayingMetadata.timestampToMSS(requireContext(), 0)
            requireView().findViewById<TextView>(R.id.totalDuration)?.text =
                TimeUtils.formatSeconds(requireContext(), it.duration, true)

            // A zero count shows the label text instead of "0". Any other count is shown as a
            // number, for example 12 shows "12".
            requireView().findViewById<TextView>(R.id.favoriteCount).text =
                if (it.collectCount == 0L) {
                    resources.getString(R.string.player_collect)
                } else {
                    "${it.collectCount}"
                }

            requireView().findViewById<TextView>(R.id.commentCount)?.text =
                if (it.commentCount == 0L) {
                    resources.getString(R.string.player_comment)
                } else {
                    "${it.commentCount}"
                }

            // peekContent reads the event without consuming it. true hides the playingStateSurface
            // overlay and false shows it.
            playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner, { event ->
                if (event.peekContent()) {
                    requireView().findViewById<View>(R.id.playingStateSurface).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.playingStateSurface).visibility = View.VISIBLE
                }
            })

            // This observer only logs, and no view depends on it.
            playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner, { metadata ->
                LogUtils.d("nowPlayingMetadata: $metadata ${playCtrlViewModel.playItemEvent.value?.peekContent()}")
            })
            // Positions arrive in milliseconds: 65400 gives 65.4, which rounds to progress 65.
            // Updates are dropped while the user drags or while the controller reports that it is
            // not playing, so a dragged thumb is not pulled back mid-gesture.
            playCtrlViewModel.mediaPosition.observe(viewLifecycleOwner, { position ->
                if (!isSeekBarDragging) {
                    if (playCtrlViewModel.currentPlaybackState) {
                        requireView().findViewById<RoundCornerSeekBar>(R.id.seekBar).progress =
                            (position / 1000.0).roundToInt()
                        requireView().findViewById<TextView>(R.id.duration).text =
                            NowPlayingMetadata.timestampToMSS(requireContext(), position)
                    }
                }
            })

            // When refreshCommentCount turns true, the favorite and comment counters for the
            // current work are fetched again.
            playerViewModel.refreshCommentCount.observe(viewLifecycleOwner, { shouldRefresh ->
                if (shouldRefresh && currentPepperWork != null) {
                    updateFavAndComment(currentPepperWork!!.workId)
                }
            })

            createTags(it)
        }
        // Listeners are added even when currentPepperWork is null.
        addListeners()

        // collect data from the view model
        playerViewModel.audioBytes.observe(
            viewLifecycleOwner,
            {
                // ignore the data if we are not playing
                // ignore the data if the playing music and wanted music is not the same
                if (playCtrlViewModel.nowPlayingPepperWork != null &&
                    playCtrlViewModel.nowPlayingPepperWork == currentPepperWork &&
                    playCtrlViewModel.currentPlaybackState
                ) {
                    requireView().findViewById<CustomHiFiVisualizer>(R.id.curveView).setRawAudioBytes(it)
                }
            }
        )
    }

    /**
     * Clears the ChipGroup first, so repeated calls never stack chips, then picks the label key
     * from the system language. "zh" reads each tag's "cn" entry; "en" reads "en" and also sets
     * the chip text colour. Any other language leaves the group empty, and a tag whose label is
     * missing or empty gets no chip.
     */
    private fun createTags(pepperWork: PepperWork) {
        requireView().findViewById<ChipGroup>(R.id.tagContainer)?.removeAllViews()
        val subTags = pepperWork.subTags

        when (LanguageUtils.getSystemLanguage(requireContext())) {
            "zh" -> {
                subTags.map {
                    if (!it["cn"].isNullOrEmpty()) {
                        val chip = Chip(requireContext())
                        chip.text = requireContext().resources.getString(
                            R.string.publish_tag_chip_text,
                            it["cn"]
                        )
                        chip.chipBackgroundColor = ContextCompat.getColorStateList(
                            requireContext(),
                            R.color.colorWhite
                        )
                        requireView().findViewById<ChipGroup>(R.id.tagContainer)?.addView(chip)
                    }
                }
            }
            "en" -> {
                subTags.map {
                    if (!it["en"].isNullOrEmpty()) {
                        val chip = Chip(requireContext())
                        chip.text = requireContext().resources.getString(
                            R.string.publish_tag_chip_text,
                            it["en"]
                        )
                        chip.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorChipText
                            )
                        )
                        chip.chipBackgroundColor = ContextCompat.getColorStateList(
                            requireContext(),
                            R.color.colorWhite
                        )
                        requireView().findViewById<ChipGroup>(R.id.tagContainer)?.addView(chip)
                    }
                }
            }
        }
    }

    /**
     * True from onStartTrackingTouch until onStopTrackingTouch has issued its seek. The
     * mediaPosition observer skips updates while it is set.
     */
    private var isSeekBarDragging = false
    private fun initSeekBar() {
        requireView().findViewById<RoundCornerSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Called for user drags and for the programmatic updates from the position observer.
            // It mirrors progress into the expanded seek bar and writes the elapsed/total label,
            // which stays unset while the work is null.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                requireView().findViewById<RoundCornerSeekBar>(R.id.expandSeekBar).progress = progress
                currentPepperWork?.let {
                    requireView().findViewById<TextView>(R.id.expandDuration).text =
                        TimeUtils.formatTotalSeconds(requireContext(), progress.toLong(), it.duration)
                }
            }

            // During a drag the small seek bar and both time labels are hidden, and the expanded
            // bar shows the position.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                showExpandSeekBar()
                isSeekBarDragging = true
                requireView().findViewById<TextView>(R.id.duration)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.totalDuration)?.visibility = View.GONE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                showDefaultSeekBar()
                seekBar?.run {
                    // Seconds are converted to milliseconds for the controller: progress 65 seeks
                    // to 65000. The dragging flag is cleared only after the seek is requested.
                    playCtrlViewModel.seekTo((progress * 1000L).toLong())
                }
                isSeekBarDragging = false
                requireView().findViewById<TextView>(R.id.duration)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.totalDuration)?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * showDefaultSeekBar and showExpandSeekBar mirror each other: each one shows one bar and hides
     * the other.
     */
    fun showDefaultSeekBar() {
        requireView().findViewById<View>(R.id.expandSeekBarSurface)?.visibility = View.GONE
        requireView().findViewById<RoundCornerSeekBar>(R.id.seekBar).visibility = View.VISIBLE
    }

    fun showExpandSeekBar() {
        requireView().findViewById<View>(R.id.expandSeekBarSurface)?.visibility = View.VISIBLE
        requireView().findViewById<RoundCornerSeekBar>(R.id.seekBar).visibility = View.GONE
    }

    private fun addListeners() {
        // click listeners
        requireView().findViewById<CustomHiFiVisualizer>(R.id.curveView).setOnClickListener {
            // Tapping the visualizer toggles the controller's playback state.
            playCtrlViewModel.toggleCurrentPlaybackState()
        }
        requireView().findViewById<TextView>(R.id.authorName).setOnClickListener {
            // Opens the author's profile only when AccountUtils.requireLogin returns false, using
            // request code 1.
            if (!AccountUtils.requireLogin(requireContext())) {
                currentPepperWork?.let {
                    startActivityForResult(
                        ProfileActivity.newIntent(requireContext(), it.accountId), 1
                    )
                }
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.favorite).setOnClickListener(FavoriteClickListener(this))
        requireView().findViewById<AppCompatImageView>(R.id.moreButton).setOnClickListener {
            // The more-actions sheet gets the current work and the simple item list, and it too
            // opens only when requireLogin returns false.
            if (!AccountUtils.requireLogin(requireContext())) {
                val simpleMoreActionItems = MoreActionItemUtils.getSimpleMoreActionItems()
                currentPepperWork?.let {
                    val moreActionFragment = MoreActionFragment(it, simpleMoreActionItems)
                    moreActionFragment.show(requireActivity().supportFragmentManager, "more_action")
                }
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.comment).setOnClickListener {
            currentPepperWork?.let {
                val fragment = CommentFragment.newInstance(it)
                fragment.show(requireActivity().supportFragmentManager, "comment")
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.playlist).setOnClickListener {
            val fragment = PlaylistFragment()
            fragment.show(requireActivity().supportFragmentManager, "playlist")
        }

        // Only a stored balance of exactly 0 dims the button. The -1 default, used when no balance
        // has been saved, leaves it at full opacity, and the click listener is attached either
        // way. updateLocalDownloadBalance writes this value.
        if (SharedPrefsUtils.getInt("download_balance", -1, requireContext()) == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.download).alpha = 0.5f
        }
        requireView().findViewById<ConstraintLayout>(R.id.download).setOnClickListener(DownloadClickListener(this))
    }

    internal var isCollected = false
    /**
     * Observes the favorite state only for a logged-in user with a current work. The result is
     * handed to a FavoriteObserver built with the work and this fragment.
     */
    internal fun checkFavPepperWork() {
        if (!AccountUtils.isLoggedIn(requireContext())) {
            return
        }

        currentPepperWork?.let {
            favoriteViewModel.isFavorite(requireContext(), it.workId).observe(
                viewLifecycleOwner, FavoriteObserver(it, this)
            )
        }
    }

    /**
     * Fetches the work again by id and refreshes only the two counters, using the same
     * zero-shows-label rule as onViewCreated. Statuses other than SUCCESS are ignored, and a
     * SUCCESS result must carry data or the !! throws. Each call adds a new observer on the
     * LiveData that is returned.
     */
    internal fun updateFavAndComment(workId: Long) {
        playerViewModel.findPepperWorkByPepperWorkId(workId).observe(
            viewLifecycleOwner,
            {
                when (it.status) {
                    Status.SUCCESS -> {
                        val pepperWork = it.data!!.pepperWork.toPepperWork()
                        requireView().findViewById<TextView>(R.id.favoriteCount).text =
                            if (pepperWork.collectCount == 0L) {
                                resources.getString(R.string.player_collect)
                            } else {
                                "${pepperWork.collectCount}"
                            }

                        requireView().findViewById<TextView>(R.id.commentCount).text =
                            if (pepperWork.commentCount == 0L) {
                                resources.getString(R.string.player_comment)
                            } else {
                                "${pepperWork.commentCount}"
                            }
                    }
                    else -> {}
                }
            }
        )
    }

    /**
     * Saves the file into the public Downloads directory under a subfolder named after the app.
     * For example, a work named "Rain/Night" becomes "<app name>/Rain_Night.mp3".
     * DownloadMusicCallback receives the outcome.
     */
    internal fun downloadMusic(pepperWork: PepperWork, context: Context) {
        IoUtils.download(
            context,
            pepperWork.url,
            Environment.DIRECTORY_DOWNLOADS,
            "${getString(R.string.app_name)}/${toFileNameComponent(pepperWork.workName)}.mp3",
            DownloadMusicCallback(this, context, pepperWork)
        )
    }

    /**
     * Replaces '/', '\\' and the NUL character with '_', so a work name can't add extra path
     * levels. All other characters pass through unchanged.
     */
    internal fun toFileNameComponent(name: String): String =
        name.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    /**
     * Reads the input as interleaved real/imaginary FFT pairs and writes one decibel value per
     * pair, working on the IO dispatcher. For the pair (3, 4) the power is 25, and 10·log10(25) ≈
     * 13.98 rounds to 14. Only the first size/2 bytes are written, and the rest of the size+1
     * array stays 0.
     */
    internal suspend fun calculateBytes(fftAudio: FloatArray) = withContext(Dispatchers.IO) {
        val bytes = ByteArray(fftAudio.size + 1) { 0 }
        for (i in (0 until fftAudio.size / 2)) {
            val rfk = fftAudio[2 * i].toDouble()
            val ifk = fftAudio[2 * i + 1].toDouble()
            val magnitude: Double = (rfk * rfk + ifk * ifk)

            var dbValue = (10 * log10(magnitude)).roundToInt()
            // Clamps the value to the signed byte range, so toByte never wraps: 140 becomes 127
            // and -200 becomes -128.
            if (dbValue > 127) {
                dbValue = 127
            } else if (dbValue < -128) {
                dbValue = -128
            }

            bytes[i] = dbValue.toByte()
        }

        bytes
    }

    /**
     * An empty rightList stores 0, which dims the download button the next time addListeners runs.
     */
    internal fun updateLocalDownloadBalance(body: UserLevelDetail) {
        // the last download privilege (right type 1) wins, 0 if there is none
        var newDownloadBalance = 0
        for (detail in body.rightList) {
            if (detail.rightType == 1) {
                newDownloadBalance = detail.rightBalance
            }
        }
        SharedPrefsUtils.putInt(
            "download_balance",
            newDownloadBalance,
            requireContext()
        )
    }

    companion object {
        private const val ARG_CUR_PEPPER_WORK = "current_pepper_work"

        /**
         * Passes the work through the arguments Bundle so it survives the system re-creating the
         * fragment with its no-argument constructor. onCreate reads it back under the same key.
         */
        @JvmStatic
        fun newInstance(pepperWork: PepperWork) =
            PlayerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CUR_PEPPER_WORK, pepperWork)
                }
            }
    }
}
