/*
 * Shows the play controller's current playlist in a bottom sheet. Tapping an item plays it, its
 * remove button deletes it, and the mode row switches the play mode. The list, item count,
 * highlighted item and mode icon all read from the injected controller. A removal writes its
 * position into the activity-scoped PlayerViewModel.refreshPlaylist, and the observer on that
 * value resubmits the list and recounts. After layout, onStart sets the sheet's peek height to the
 * content height.
 */
package com.syrino.ringtone.module.player.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrino.ringtone.R
import com.syrino.ringtone.module.discovery.viewmodel.PlayMode
import com.syrino.ringtone.module.home.adapter.PlaylistRecyclerAdapter
import com.syrino.ringtone.module.home.adapter.ViewType
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

const val PLAYLIST = "playlist"

class PlaylistFragment : BottomSheetDialogFragment() {

    /**
     * Nullable because the metadata observer is registered before the adapter is assigned further
     * down in onViewCreated.
     */
    private var adapter: PlaylistRecyclerAdapter? = null
    /**
     * Filled in onStart once the view has been laid out inside the sheet's CoordinatorLayout.
     */
    private var mBehavior: BottomSheetBehavior<*>? = null

    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(context = requireActivity())
    }
    private val playerViewModel: PlayerViewModel by activityViewModels()

    // Position of the removed item when it was the one playing
    private var deletedPosition = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast exposes the dialog's BottomSheetBehavior so its shape animations can be
        // disabled before the dialog is returned.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.behavior.disableShapeAnimations()
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner,
            Observer {
                // Highlights the playing item by workId and by its index in the playlist. indexOf
                // gives -1 when that work is not in the list.
                playCtrlViewModel.nowPlayingPepperWork?.let { nowPlayingPepperWork ->
                    adapter?.setCurrentState(
                        nowPlayingPepperWork.workId,
                        playCtrlViewModel.playlist.indexOf(nowPlayingPepperWork)
                    )
                }
            })

        adapter = PlaylistRecyclerAdapter { pepperWork, position, type ->
            when (type) {
                ViewType.ITEM -> { // 播放 音频
                    val playlist = playCtrlViewModel.playlist
                    // When playMedia returns true and no mode has been chosen yet, a default mode
                    // is set, so the mode observer below gets a value to show. The tapped work's
                    // accountId is then copied to the controller whether or not playback started.
                    if (playCtrlViewModel.playMedia(
                            pepperWork,
                            playlist
                        ) && playCtrlViewModel.currentMode.value == null
                    ) {
                        playCtrlViewModel.setDefaultMode()
                    }
                    playCtrlViewModel.accountId = pepperWork.accountId
                }
                // The membership check makes a second tap on an item that was already removed do
                // nothing.
                ViewType.REMOVE -> if (pepperWork in playCtrlViewModel.playlist) { // 删除 音频
                    playCtrlViewModel.let {
                        it.playlist
                        // deleteMedia plays the next item itself when the playing one is removed.
                        if (pepperWork == it.nowPlayingPepperWork) {
                            deletedPosition = position
                        }
                        it.deleteMedia(pepperWork)
                    }
                    // Writing the removed position fires the refreshPlaylist observer below, which
                    // resubmits the shortened list and updates the count.
                    playerViewModel.refreshPlaylist.value = position
                }
            }
        }
        adapter?.submitList(playCtrlViewModel.playlist)
        requireView().findViewById<TextView>(R.id.playlist_count).text =
            requireContext().resources.getString(
                R.string.player_playlist_count,
                playCtrlViewModel.playlist.size
            )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(
                RecyclerViewUtils.getPlaylistItemDecoration(
                    context = requireContext()
                )
            )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Scrolls so the playing item is visible as soon as the sheet opens.
        playCtrlViewModel.nowPlayingPepperWork?.let {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(
                playCtrlViewModel.playlist.indexOf(it)
            )
        }

        playCtrlViewModel.currentMode.observe(viewLifecycleOwner, Observer {
            // A null mode is ignored, so the icon and title keep their layout defaults until a
            // mode is set.
            it?.let { playMode ->
                when (playMode) {
                    PlayMode.REPEAT -> {
                        requireView().findViewById<AppCompatImageView>(R.id.playModeIcon)
                            .setImageResource(R.drawable.ic_repeat_black_24dp)
                        requireView().findViewById<TextView>(R.id.playModeTitle).text =
                            requireContext().resources.getString(R.string.player_playlist_list_cycle)
                    }
                    PlayMode.REPEAT_ONE -> {
                        requireView().findViewById<AppCompatImageView>(R.id.playModeIcon)
                            .setImageResource(R.drawable.ic_repeat_one_black_24dp)
                        requireView().findViewById<TextView>(R.id.playModeTitle).text =
                            requireContext().resources.getString(R.string.player_playlist_single_cycle)
                    }
                    PlayMode.SHUFFLE -> {
                        requireView().findViewById<AppCompatImageView>(R.id.playModeIcon)
                            .setImageResource(R.drawable.ic_shuffle_black_24dp)
                        requireView().findViewById<TextView>(R.id.playModeTitle).text =
                            requireContext().resources.getString(R.string.player_playlist_random_play)
                    }
                }
            }
        })


        playerViewModel.refreshPlaylist.observe(this, Observer {
            // -1 means no refresh. null or any other value, such as the removed position 3,
            // resubmits the controller's playlist and recomputes the count.
            if (it == null || it != -1) {
                adapter?.submitList(playCtrlViewModel.playlist)
                requireView().findViewById<TextView>(R.id.playlist_count).text =
                    requireContext().resources.getString(
                        R.string.player_playlist_count,
                        playCtrlViewModel.playlist.size
                    )
            }
        })

        requireView().findViewById<LinearLayout>(R.id.playMode).setOnClickListener {
            // Only changes the mode in the controller. The currentMode observer above updates the
            // icon and title.
            playCtrlViewModel.toggleMode()
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Posted so it runs after layout, when requireView().height is measured and non-zero. A
        // peek height equal to the view height lets the collapsed sheet show the whole playlist
        // layout.
        view?.post {
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior

            this@PlaylistFragment.mBehavior = behavior as BottomSheetBehavior<*>?
            if (this@PlaylistFragment.mBehavior != null)
                mBehavior?.peekHeight = requireView().height
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Supplies the custom bottom-sheet style that the dialog from onCreateDialog uses.
     */
    override fun getTheme(): Int = R.style.CustomBottomSheetDialog
}
