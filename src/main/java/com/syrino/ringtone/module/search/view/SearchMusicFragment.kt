/*
 * Shows search results for a keyword in a RecyclerView and passes taps on them to a playback view
 * model obtained from the activity. onCreateView inflates the layout under a themed context.
 * onViewCreated builds the list, then keeps the adapter's playing flag and now-playing id in step
 * with that view model. refreshData must only run after the view exists: it drops the observers of
 * the previous keyword, sends the paged results to the adapter, and sends the work list to the
 * empty-state toggle. A tap on an item opens the player, queues and logs a new item, or replays
 * one already in the playlist.
 */
package com.syrino.ringtone.module.search.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.isInvisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.adapter.ViewType
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.search.adapter.SearchMusicAdapter
import com.syrino.ringtone.module.search.viewmodel.SearchViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.Event
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.MoreActionItemUtils
import com.syrino.ringtone.utils.RecyclerViewUtils

class SearchMusicFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so sibling fragments in the same activity get this same
     * SearchViewModel instance.
     */
    private val searchViewModel: SearchViewModel by activityViewModels()
    private lateinit var adapter: SearchMusicAdapter
    private var keyword: String? = null
    /**
     * Assigned only when getPepperWorks has a value; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pepperWorks: List<PepperWork>
    /**
     * Both sources are kept so the next refreshData can remove their observers; otherwise each
     * keyword would add observers and older results could overwrite newer ones.
     */
    private var workSource: LiveData<*>? = null
    private var pepperWorksSource: LiveData<*>? = null
    /**
     * Created on first access, which requires the fragment to be attached to an activity.
     */
    val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Cloning the inflater with this wrapper makes the inflated views resolve attributes from
        // R.style.SearchMusicFragment on top of the context's theme.
        val cloneInContext = inflater.cloneInContext(
            ContextThemeWrapper(requireContext(),
                    R.style.SearchMusicFragment)
        )
        return cloneInContext.inflate(R.layout.fragment_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner,
            Observer<Event<Boolean>> { booleanEvent ->
                val state = booleanEvent.peekContent()
                LogUtils.d("AVATAR_FRAGMENT $state")
                adapter.playing = state
            })
        playCtrlViewModel.nowPlayingMetadata.observe(viewLifecycleOwner,
                Observer { media ->
                    LogUtils.d("AVATAR: 0")
                    // The id is parsed with toLong, so an id that is not numeric text throws
                    // NumberFormatException.
                    adapter.nowPlaying = media.id.toLong()})
    }

    private fun initUI() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = RecyclerViewUtils.getFadeInUpAnimator()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(RecyclerViewUtils.getDefaultItemDecoration(requireContext()))

        adapter = SearchMusicAdapter { item, position, viewType ->
            when (viewType) {
                ViewType.ITEM -> {

                    // the tapped item is already playing: open the player
                    if (playCtrlViewModel.nowPlayingPepperWork != null && playCtrlViewModel.nowPlayingPepperWork!!.workId == item.workId) {
                        startActivity(Intent(requireContext(), PlayerActivity::class.java))
                        return@SearchMusicAdapter
                    }

                    // An item not yet in the playlist is inserted, and only a successful insert
                    // leads to mode setup, logging and the level check.
                    if (!playCtrlViewModel.playlist.contains(item)) {
                        val success = playCtrlViewModel.insertMedia(item, Channel.MUSIC_PAGE)
                        if (success) {
                            // A null mode means none has been chosen yet, so the default mode is
                            // set first.
                            if (playCtrlViewModel.currentMode.value == null) {
                                playCtrlViewModel.setDefaultMode()
                            }
                            FireBaseUtils.get().logWithoutBackend(
                                FireBaseEvent.CLICK,
                                item, javaClass.simpleName
                            )
                            BackendLogUtils.log(
                                    requireContext(),
                                    Action.CLICK,
                                    javaClass.simpleName,
                                    item
                            ).observe(viewLifecycleOwner, Observer {
                                when (it.status) {
                                    else -> {}
                                }
                            })
                            checkUserLevelUp()
                        }
                    } else {
                        playCtrlViewModel.playMedia(item, playCtrlViewModel.playlist)
                    }
                    // Runs after both the insert and the replay branches, but not when the early
                    // return above opens the player.
                    playCtrlViewModel.accountId = item.accountId
                }
                ViewType.AVATAR_COVER -> {
                    playCtrlViewModel.toggleCurrentPlaybackState()
                }
                ViewType.MORE_ACTION -> {
                    // Nothing happens while currentList is null. The cast below requires the
                    // snapshot entry at position to be a loaded PepperWork.
                    adapter.currentList?.snapshot()?.let {
                        // The more-action sheet opens only when requireLogin returns false.
                        if (!AccountUtils.requireLogin(requireContext())) {
                            val workItem = it[position] as PepperWork
                            MoreActionFragment(workItem, MoreActionItemUtils.getMoreActionItems(),
                                Channel.UNKNOWN)
                                    .show(requireActivity().supportFragmentManager, "more_action_default")
                        }
                    }
                }
                else -> {}
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Call only after onViewCreated, because this uses adapter and viewLifecycleOwner. Each call
     * replaces the observers of the previous keyword.
     */
    fun refreshData(keyword: String) {
        this.keyword = keyword
        workSource?.removeObservers(viewLifecycleOwner)
        pepperWorksSource?.removeObservers(viewLifecycleOwner)
        searchViewModel.createWorkSourceByKeyword(requireContext(), keyword).also { workSource = it }.observe(viewLifecycleOwner, Observer {
            adapter.submitList(it)
        })
        // The current value, if there is one, is applied at once, so the empty state is correct
        // before the observer's first delivery.
        searchViewModel.getPepperWorks(keyword).value?.let {
            setNoContentBackground(it.isNotEmpty())
            pepperWorks = it
        }
        searchViewModel.getPepperWorks(keyword).also { pepperWorksSource = it }.observe(viewLifecycleOwner, Observer{
            setNoContentBackground(it.isNotEmpty())
            pepperWorks = it
        })
    }

    private fun setNoContentBackground(isShow: Boolean) {
        // isInvisible hides a view but keeps its layout space. For example, isShow = false for an
        // empty list hides the list and shows the no-result hint, and isShow = true does the
        // reverse.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isInvisible = !isShow
        requireView().findViewById<TextView>(R.id.noResultHint).isInvisible = isShow
    }
}
