/*
 * Shows hot-search works in a list and turns taps into playback, navigation or an action sheet.
 * The adapter callback sends each tap by view type: a row tap plays the work or opens the player,
 * the more button opens an action sheet, and the avatar toggles playback. Two view models feed the
 * screen: the search model supplies the list, and the shared playback model drives the playing and
 * now-playing highlights. Observers are tied to viewLifecycleOwner, so they stop when the view is
 * destroyed.
 */
package com.syrino.ringtone.module.search.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.search.adapter.HotSearchMusicAdapter
import com.syrino.ringtone.module.search.viewmodel.SearchViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

class HotSearchFragment : BaseFragment() {
    private lateinit var adapter: HotSearchMusicAdapter
    /**
     * Built from the activity, so it is shared across screens, while searchViewModel comes from
     * viewModels() and is scoped to this fragment.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy { InjectorUtils.injectPlayCtrlViewModel(requireActivity()) }
    private val searchViewModel by viewModels<SearchViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Cloning the inflater with a ContextThemeWrapper makes the layout resolve attributes from
        // the SearchMusicFragment style rather than the activity theme alone.
        return inflater.cloneInContext(ContextThemeWrapper(requireContext(), R.style.SearchMusicFragment))
            .inflate(R.layout.fragment_hot_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = HotSearchMusicAdapter { item, position, type ->
            when (type) {
                ViewType.ITEM -> {
                    // If the tapped work is already playing, the player screen opens instead of
                    // restarting playback.
                    if (playCtrlViewModel.nowPlayingPepperWork?.workId == item.workId) {
                        startActivity(Intent(requireContext(), PlayerActivity::class.java))
                    } else {
                        // playWork
                        if (playCtrlViewModel.playMedia(item, adapter.currentList)) {
                            // A default mode is set only when none exists yet, so a mode already
                            // chosen is kept.
                            if (playCtrlViewModel.currentMode.value == null) {
                                playCtrlViewModel.setDefaultMode()
                            }
                            FireBaseUtils.get().logWithoutBackend(FireBaseEvent.CLICK, item, this.javaClass.simpleName)
                            // Every status branch is empty, so the log result never changes the
                            // UI.
                            BackendLogUtils.log(requireContext(), Action.CLICK, this.javaClass.simpleName, item).observe(viewLifecycleOwner, Observer {
                                when (it.status) {
                                    Status.SUCCESS -> {
                                    }
                                    Status.LOADING -> {
                                    }
                                    Status.ERROR -> {
                                    }
                                }
                            })

                            checkUserLevelUp()
                        }
                        // Set whether or not playMedia succeeded.
                        playCtrlViewModel.accountId = item.accountId
                    }
                    return@HotSearchMusicAdapter
                }
                ViewType.MORE_ACTION -> {
                    val context = requireContext()
                    // The sheet is shown only when requireLogin returns false, and the item at the
                    // tapped position must be a PepperWork for the cast to hold.
                    if (!AccountUtils.requireLogin(context)) {
                        MoreActionFragment(
                            adapter.currentList[position] as PepperWork,
                            MoreActionItemUtils.getMoreActionItems(),
                            Channel.UNKNOWN
                        ).show(
                            requireActivity().supportFragmentManager,
                            "more_action_default"
                        )
                    }
                }
                // Toggles the current playback whichever row's avatar was tapped.
                ViewType.AVATAR_COVER -> playCtrlViewModel.toggleCurrentPlaybackState()
                else -> {}
            }
        }
        val context = requireContext()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(context)
            it.itemAnimator = RecyclerViewUtils.getFadeInUpAnimator()
            it.addItemDecoration(RecyclerViewUtils.getDefaultItemDecoration(context))
            it.adapter = adapter
        }

        // On SUCCESS the raw works are converted to PepperWork and submitted, while other statuses
        // leave the shown list unchanged.
        searchViewModel.getHotSearchMusic(context).observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> it.data?.let { result -> adapter.submitList(result.pepperWorks.map { raw -> raw.toPepperWork() }) }
                else -> {}
            }
        })

        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner, Observer {
            val shouldPlay = it.peekContent()
            LogUtils.d("AVATAR_FRAGMENT $shouldPlay")
            // The adapter's playing flag follows each emitted value.
            adapter.playing = shouldPlay
        })

        playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner, Observer {
            LogUtils.d("AVATAR: 0")
            // The now-playing id is stored as a Long so the adapter can match it against rows.
            adapter.nowPlaying = it.id.toLong()
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, after the observers from onViewCreated are registered, so
        // anything it emits reaches the adapter.
        playCtrlViewModel.togglePlayItemEvent()
    }
}
