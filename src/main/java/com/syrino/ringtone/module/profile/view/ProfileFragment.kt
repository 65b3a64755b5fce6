package com.syrino.ringtone.module.profile.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

private const val ARG_TITLE_TYPE = "argument_title_type"
private const val ARG_PROFILE = "argument_profile"

class ProfileFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            type: ProfilePagerType,
            profile: PepperProfile
        ) =
            ProfileFragment().apply {
                // Both values are stored as Serializable so they survive fragment recreation.
                arguments = Bundle().apply {
                    putSerializable(ARG_TITLE_TYPE, type)
                    putSerializable(ARG_PROFILE, profile)
                }
            }
    }

    private lateinit var mType: ProfilePagerType
    private lateinit var mProfile: PepperProfile

    private lateinit var adapter: ProfileRecyclerAdapter

    /**
     * This view model is scoped to the activity and shared by every tab, so each load passes its
     * own type.
     */
    private val profileViewModel: ProfileViewModel by activityViewModels()
    val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both casts throw if the argument is missing, so the fragment must be created through
        // newInstance.
        mType = arguments?.getSerializable(ARG_TITLE_TYPE) as ProfilePagerType
        mProfile = arguments?.getSerializable(ARG_PROFILE) as PepperProfile
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The wrapper applies the ProfileFragment style to this layout instead of the activity
        // theme.
        val contextThemeWrapper = ContextThemeWrapper(requireContext(), R.style.ProfileFragment)
        val localInflater = inflater.cloneInContext(contextThemeWrapper)
        return localInflater.inflate(R.layout.fragment_music_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        profileViewModel.createDataSourceByType(requireContext(), mProfile.accountId, mType).observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }

        profileViewModel.isRefreshList().observe(viewLifecycleOwner) {
            if (it) {
                // Only a true refresh flag reloads the list; false emissions are ignored.
                profileViewModel.createDataSourceByType(requireContext(), mProfile.accountId, mType, it).observe(viewLifecycleOwner) { list ->
                    adapter.submitList(list)
                }
            }
        }

        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner) { event ->
            val isPlayerPlaying = event.peekContent()
            adapter.playing = isPlayerPlaying
        }

        playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner) { metadata ->
            if (metadata != null) {
                // The metadata id must be numeric text, because toLong throws on anything else.
                metadata.id?.toLong()?.let { adapter.nowPlaying = it }
            }
        }

        // Skip to the next track once playback reaches the end of a known duration
        playCtrlViewModel.mediaPosition.observe(viewLifecycleOwner, Observer { position ->
            val metadata = playCtrlViewModel.nowPlayingMetadata.value
            metadata?.let {
                // Without the -1 check an unknown duration would match every position and skip at
                // once. This runs on every position update, so the skip repeats until the position
                // falls below the duration.
                if (position >= it.duration && it.duration != -1L) {
                    LogUtils.d("下一首：" + playCtrlViewModel.nowPlayingPepperWork)
                    playCtrlViewModel.skipToNext()
                }
            }
        })
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = RecyclerViewUtils.fadeInUpAnimator
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(RecyclerViewUtils.getDefaultItemDecoration(requireContext()))
        adapter = ProfileRecyclerAdapter { work: PepperWork, position: Int, viewType: ViewType ->
            when (viewType) {
                ViewType.ITEM -> {
                    // A tap on a deleted work only shows a toast, and the selected position stays
                    // unchanged.
                    if (work.deleted) {
                        Toast.makeText(requireContext(), "该歌曲已被删除", Toast.LENGTH_SHORT).show()
                        return@ProfileRecyclerAdapter
                    }
                    val nowPlayingPepperWork = playCtrlViewModel.nowPlayingPepperWork
                    // Tapping the work that is already playing opens the player instead of
                    // restarting playback.
                    if (nowPlayingPepperWork != null && nowPlayingPepperWork.workId == work.workId) {
                        startActivity(Intent(requireContext(), PlayerActivity::class.java))
                    } else {
                        // Nothing is played until the adapter has a list. The play queue comes
                        // from the view model for this tab, not from the snapshot.
                        adapter.currentList?.snapshot()?.let {
                            val currentList = profileViewModel.getCurrentList(mType)
                            if (currentList != null) {
                                if (playCtrlViewModel.playMedia(work, currentList)) {
                                    // A default mode is set only after playback starts and only if
                                    // no mode was chosen before.
                                    if (playCtrlViewModel.currentMode.value == null) {
                                        playCtrlViewModel.setDefaultMode()
                                    }
                                    with(this.javaClass.simpleName) {
                                        BackendLogUtils.log(requireContext(), Action.CLICK, Channel.UNKNOWN, work).observe(viewLifecycleOwner) { resource ->
                                            when (resource.status) {
                                                Status.SUCCESS -> {
                                                }
                                                else -> {
                                                }
                                            }
                                        }
                                    }
                                    checkUserLevelUp()
                                }
                            }
                            // This runs whenever the adapter has a list, even if the queue is null
                            // or playMedia returns false.
                            playCtrlViewModel.accountId = work.accountId
                        }
                    }
                    // The position is recorded for every tap on a work that is not deleted,
                    // including the one already playing.
                    profileViewModel.selectedMusicPosition.value = position
                }
                ViewType.AVATAR -> {
                }
                ViewType.MORE_ACTION -> {
                    adapter.currentList?.snapshot()?.let {
                        // Own-work actions appear only on the upload tab of the signed-in
                        // account's own profile.
                        val moreActionItems = if (mProfile.accountId == AccountUtils.getCurrentAccountId(requireContext()) && mType == ProfilePagerType.UPLOAD) {
                            MoreActionItemUtils.getMyWorkMoreActionItems()
                        } else {
                            MoreActionItemUtils.getMoreActionItems()
                        }
                        val channel = if (mType == ProfilePagerType.UPLOAD) Channel.USER_UPLOAD else Channel.USER_COLLECTION
                        // The position indexes the adapter's current snapshot.
                        val moreActionFragment = MoreActionFragment(it[position], moreActionItems, channel)
                        moreActionFragment.show(requireActivity().supportFragmentManager, "more_action_default")
                    }
                }
                ViewType.AVATAR_COVER -> {
                    playCtrlViewModel.toggleCurrentPlaybackState()
                }
                else -> {
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

}
