/*
 * Shows one sub-tag's paged list of works inside the discovery screen, sharing an activity-scoped
 * DiscoveryViewModel and a PlayCtrlViewModel with its host. onViewCreated builds the RecyclerView
 * and adapter first, then observes the paged source, network errors and playback state to keep the
 * adapter's highlight in sync. Tapping a row either opens PlayerActivity for the work already
 * playing, or hands the view model's queue to playMedia and logs the click. A more-action tap
 * opens MoreActionFragment for the tapped work.
 */
package com.syrino.ringtone.module.discovery.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.adapter.DiscoveryMusicAdapter
import com.syrino.ringtone.module.discovery.viewmodel.DiscoveryViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

/**
 * Fragment-manager tag under which the more-action sheet is shown.
 */
const val MORE_ACTION_DEFAULT = "more_action_default"

/**
 * The tag is kept in the arguments, so a fragment the system recreates loads the same list.
 */
class MusicListFragment() : BaseFragment(R.layout.fragment_music_list) {

    /**
     * Scoped to the hosting activity, so every MusicListFragment there shares one
     * DiscoveryViewModel, and each fragment picks out its own list by passing defaultTag.
     */
    val discoveryViewModel: DiscoveryViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DiscoveryViewModel::class.java)
    }

    /**
     * Assigned in initRecyclerView, which onViewCreated runs before it registers any observer that
     * writes to the adapter.
     */
    private lateinit var adapter: DiscoveryMusicAdapter

    val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    /**
     * Read once, on first use; a fragment created without a tag argument gets an empty tag.
     */
    private val defaultTag: String by lazy { arguments?.getString("tag") ?: "" }

    constructor(tag: String) : this() {
        arguments = bundleOf("tag" to tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first, because the observers below write to adapter, which stays lateinit
        // until this call.
        initRecyclerView()

        // Each new paged list replaces the adapter's contents; observing with viewLifecycleOwner
        // drops the observer when the view is destroyed.
        discoveryViewModel.createWorkSourceBySubTag(requireContext(), defaultTag).observe(viewLifecycleOwner, Observer {
            adapter.submitList(it)
        })

        // If networkState is null, nothing is observed; only ERROR produces a toast.
        discoveryViewModel.networkState?.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.ERROR -> {
                    Toast.makeText(requireContext(), "Network Error", Toast.LENGTH_SHORT).show()
                }
                else -> {}
            }
        })

        // Copies the current play/pause flag into the adapter so the rows can show playback state.
        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner, Observer {
            adapter.playing = it.peekContent()
        })

        // The metadata id is a string, so it is converted to Long to match adapter.nowPlaying;
        // null metadata or a null id keeps the previous value.
        playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner, Observer {
            it?.id?.let { id ->
                adapter.nowPlaying = id.toLong()
            }
        })
    }

    private fun initRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.itemAnimator = RecyclerViewUtils.getFadeInUpAnimator()
        recyclerView.addItemDecoration(RecyclerViewUtils.getDefaultItemDecoration(requireContext()))

        adapter = DiscoveryMusicAdapter { pepperWork, pos, viewType ->
            when(viewType) {
                ViewType.ITEM -> {
                    // Tapping the work that is already playing opens the player instead of
                    // restarting it.
                    if (playCtrlViewModel.nowPlayingPepperWork != null && playCtrlViewModel.nowPlayingPepperWork!!.workId == pepperWork.workId) {
                        startActivity(Intent(requireContext(), PlayerActivity::class.java))
                    } else {
                        // The adapter snapshot only gates this branch. The queue passed to
                        // playMedia is the view model's list for defaultTag, and a null from
                        // either call does nothing.
                        adapter.currentList?.snapshot()?.let {
                            discoveryViewModel.getCurrentList(defaultTag)?.let {
                                // Mode defaulting, both click logs and the level check run only
                                // when playMedia returns true.
                                if (playCtrlViewModel.playMedia(pepperWork, it)) {
                                    if (playCtrlViewModel.currentMode.value == null) {
                                        playCtrlViewModel.setDefaultMode()
                                    }

                                    // The source id is the class simple name followed by the tag,
                                    // so the tag "pop" gives "MusicListFragmentpop".
                                    val sourceId = this::class.java.simpleName + defaultTag
                                    FireBaseUtils.get().logWithoutBackend(FireBaseEvent.CLICK, pepperWork, sourceId)

                                    // Every status of the backend log result is ignored.
                                    BackendLogUtils.log(requireContext(), Action.CLICK,  sourceId, pepperWork).observe(viewLifecycleOwner, Observer { workListResource ->
                                        when(workListResource.status) {
                                            Status.SUCCESS -> {

                                            }
                                            else -> {
                                            }
                                        }
                                    })

                                    checkUserLevelUp()
                                }
                                // Runs whenever a queue was found, even if playMedia returned
                                // false.
                                playCtrlViewModel.accountId = pepperWork.accountId
                            }
                        }
                    }
                }
                ViewType.AVATAR -> {
                }
                ViewType.AVATAR_COVER -> {
                    playCtrlViewModel.toggleCurrentPlaybackState()
                }
                ViewType.MORE_ACTION -> {
                    // The work comes from the snapshot at the tapped position, and the sheet opens
                    // only when requireLogin returns false.
                    adapter.currentList?.snapshot()?.let {
                        if (!AccountUtils.requireLogin(requireContext())) {
                            MoreActionFragment(it[pos], MoreActionItemUtils.getMoreActionItems(), Channel.DISCOVER).show(requireActivity().supportFragmentManager, MORE_ACTION_DEFAULT)
                        }
                    }
                }
                else -> {
                }
            }
        }
        recyclerView.adapter = adapter
    }


}
