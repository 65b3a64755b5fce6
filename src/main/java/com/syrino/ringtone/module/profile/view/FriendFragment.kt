/*
 * Shows one list, either the accounts being followed or the followers, as picked by the
 * FriendStatus given to newInstance, and lets the user open a profile or change a follow. onCreate
 * reads the status, and onViewCreated builds the matching adapter, sets the empty-state text and
 * loads the list. onResume loads it again. Item clicks go through the two click lambdas into
 * follow calls. When a follow succeeds, the row is updated and the list reloads. Every LiveData
 * observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
 */
package com.syrino.ringtone.module.profile.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.community.PepperFollow
import com.syrino.ringtone.model.community.PepperFollowed
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.module.profile.FRDItemClickType
import com.syrino.ringtone.module.profile.FriendRecyclerAdapter
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel
import com.syrino.ringtone.utils.DialogUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FriendFragment : Fragment(R.layout.fragment_follow_list) {

    companion object {
        /**
         * Bundle key under which newInstance stores the FriendStatus and onCreate reads it back.
         */
        private const val FOLLOW_ARG_TYPE = "follow_arg_type"

        @JvmStatic
        fun newInstance(status: FriendStatus): FriendFragment {
            // The status goes into fragment arguments so it is still there when the system
            // recreates the fragment.
            return FriendFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(FOLLOW_ARG_TYPE, status)
                }
            }
        }
    }
    /**
     * Only the adapter that matches type gets initialized in onViewCreated. Code that touches the
     * other one would throw UninitializedPropertyAccessException.
     */
    private lateinit var followedAdapter: FriendRecyclerAdapter<PepperFollowed>
    private lateinit var followerAdapter: FriendRecyclerAdapter<PepperFollower>

    private val followViewModel: FollowViewModel by activityViewModels()

    /**
     * Click handler for the followed list. Name and avatar clicks open that account's profile. A
     * button click on an item with followed true asks for confirmation, and only the confirm
     * listener calls followFollowed.
     */
    private val followedOnItemClicked = {item:PepperFollowed, position:Int, type:FRDItemClickType ->
        when(type) {
            FRDItemClickType.NAME,
            FRDItemClickType.AVATAR -> { startProfileActivity(item.id) }
            FRDItemClickType.BUTTON -> {
                if (item.followed)
                    DialogUtils.createBlackButtonDialog(
                            requireContext(),
                            "取消关注",
                            "是否要取消关注？",
                            DialogInterface.OnClickListener { _, _ ->
                                followFollowed(position, item.id)
                            }
                    )
            }
            else -> {}
        }
    }

    /**
     * Click handler for the followers list. A button click on an item already followed asks for
     * confirmation first. An item not yet followed is followed straight away with no dialog.
     */
    private val followerOnItemClicked: (PepperFollower, Int, FRDItemClickType) -> Unit = {item, position, type ->
        when(type) {
            FRDItemClickType.NAME,
            FRDItemClickType.AVATAR -> { startProfileActivity(item.id) }
            FRDItemClickType.BUTTON -> {
                if (item.followed)
                    DialogUtils.createBlackButtonDialog(
                        requireContext(),
                        "取消关注",
                        "是否要取消关注？",
                        DialogInterface.OnClickListener { _, _ ->
                            followFollower(position, item.id)
                        }
                    )
                else
                    followFollower(position, item.id)
            }
            else -> {}
        }
    }

    /**
     * Sends a follow request for the follower at position. On SUCCESS it updates that row and then
     * refetches the whole follower list through setUpFollower.
     */
    private fun followFollower(position:Int, followerId: Long) {
        followViewModel.follow(requireContext(), followerId)
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        val follow: PepperFollow = it.data as PepperFollow
                        followViewModel.viewModelScope.launch(Dispatchers.Main) {
                            // The adapter gets the negation of unfollowed as the new follow state.
                            // For example, unfollowed = true gives follow(position, false). The
                            // update is posted to the main dispatcher on the view model's scope.
                            followerAdapter.follow(position, !follow.unfollowed)
                        }
                        setUpFollower()
                    }
                    else -> {}
                }
            })
    }

    /**
     * Same flow as followFollower, but it updates followedAdapter and reloads through
     * setUpFollowed.
     */
    private fun followFollowed(position:Int, followedId: Long) {
        followViewModel.follow(requireContext(), followedId)
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        val follow:PepperFollow = it.data as PepperFollow
                        followViewModel.viewModelScope.launch(Dispatchers.Main) {
                            followedAdapter.follow(position, !follow.unfollowed)
                        }
                        setUpFollowed()
                    }
                    else -> {}
                }
            })
    }

    private fun startProfileActivity(accountId: Long) {
        this.let {
            val starter = ProfileActivity.newIntent(it.requireActivity(), accountId)
            startActivity(starter)
        }
    }

    /**
     * Stays null when the fragment has no arguments. onViewCreated and onResume then take their
     * empty else branches, and no adapter is created.
     */
    private var type: FriendStatus? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast assumes the argument was stored by newInstance. Any other Serializable
            // under this key throws ClassCastException here.
            type =
                it.getSerializable(FOLLOW_ARG_TYPE) as FriendStatus
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(requireContext())
        // The list needs a layout manager before it can show any rows, so it is set before the
        // adapter is attached.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = manager

        // Picks the adapter, its click handler and the empty-state texts for the chosen list, then
        // starts the first load.
        when(type) {
            FriendStatus.FOLLOWING -> {
                val list = mutableListOf<PepperFollowed>()
                followedAdapter = FriendRecyclerAdapter(list, followedOnItemClicked)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = followedAdapter
                requireView().findViewById<TextView>(R.id.no_follow_title).text = getString(R.string.no_followed_title)
                requireView().findViewById<TextView>(R.id.no_follow_content).text = getString(R.string.no_followed_content)
                setUpFollowed()
            }
            FriendStatus.FOLLOWER -> {
                val list = mutableListOf<PepperFollower>()
                followerAdapter = FriendRecyclerAdapter(list, followerOnItemClicked)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = followerAdapter
                requireView().findViewById<TextView>(R.id.no_follow_title).text = getString(R.string.no_follower_title)
                requireView().findViewById<TextView>(R.id.no_follow_content).text = getString(R.string.no_follower_content)
                setUpFollower()
            }
            else -> {}
        }
    }

    /**
     * Loads the followed list into followedAdapter and shows or hides the empty-state layout. It
     * also requests the follower list, but uses that result only to toast an error message.
     */
    private fun setUpFollowed() {
        followViewModel.getFollowed(requireContext())
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        val follows = it.data as List<PepperFollowed>
                        followedAdapter.setItems(follows)

                        // The placeholder is VISIBLE for an empty list and INVISIBLE otherwise.
                        // INVISIBLE keeps the layout's space in place rather than removing it.
                        requireView().findViewById<ConstraintLayout>(R.id.no_follow_layout).visibility =
                            if (follows.isNotEmpty()) View.INVISIBLE else View.VISIBLE
                    }
                    // On ERROR the message is shown as a toast and the placeholder is shown. The
                    // adapter keeps whatever items it already had.
                    Status.ERROR -> {
                        ToastUtils.show(requireContext(), it.msg)
                        requireView().findViewById<ConstraintLayout>(R.id.no_follow_layout).visibility =
                            View.VISIBLE
                    }
                    else -> {}
                }
            })
        followViewModel.getFollower(requireContext())
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.ERROR -> {
                        ToastUtils.show(requireContext(), it.msg)
                    }
                    else -> {}
                }
            })
    }

    /**
     * Mirror of setUpFollowed for the follower list. Its extra request for the followed list has
     * an observer that takes no action on any status.
     */
    private fun setUpFollower() {
        followViewModel.getFollower(requireContext())
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        val follows = it.data as List<PepperFollower>

                        followerAdapter.setItems(follows)

                        requireView().findViewById<ConstraintLayout>(R.id.no_follow_layout).visibility =
                            if (follows.isNotEmpty()) View.INVISIBLE else View.VISIBLE
                    }
                    Status.ERROR -> {
                        ToastUtils.show(requireContext(), it.msg)
                        requireView().findViewById<ConstraintLayout>(R.id.no_follow_layout).visibility =
                            View.VISIBLE
                    }
                    else -> {}
                }
            })
        followViewModel.getFollowed(requireContext())
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                    }
                    else -> {}
                }
            })
    }

    /**
     * Each resume reloads the visible list, so changes made elsewhere, such as in the profile
     * screen, appear on return. Every call also registers new observers on the LiveData that the
     * view model returns.
     */
    override fun onResume() {
        super.onResume()
        when(type) {
            FriendStatus.FOLLOWING -> setUpFollowed()
            FriendStatus.FOLLOWER -> setUpFollower()
            else -> {}
        }
    }
}
