/*
 * Shows one page of messages, and the page type comes from the argument that newInstance sets.
 * onViewCreated builds a MessageRecyclerAdapter for that type, and setUpCollect, setUpFollower or
 * setUpComment fills it from MessageViewModel's LiveData; onResume runs the same loader again.
 * Taps come back from the adapter's view holders into messageOnItemClicked or
 * followerOnItemClicked. These call the view model to mark a message read or to change a follow,
 * then update one row through refreshRedDot or follow. They may also open the comment dialog, the
 * player or a profile. MessageViewModel and PlayerViewModel are scoped to the activity, so every
 * page in the pager shares them.
 */
package com.syrino.ringtone.module.message.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.model.community.PepperMessage
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.message.viewmodel.MessageViewModel
import com.syrino.ringtone.module.player.view.CommentFragment
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle key that newInstance writes the page type under and onCreate reads it back from.
 */
private const val MESSAGE_ARG_TYPE = "message_arg_type"

/**
 * A simple [Fragment] subclass.
 */
class MessageFragment : Fragment(R.layout.fragment_message_list) {
    companion object {
        @JvmStatic
        fun newInstance(pageType: MessagePageType): MessageFragment {
            return MessageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(MESSAGE_ARG_TYPE, pageType)
                }
            }
        }

    }
    /**
     * Null until onCreate reads the arguments; if it stays null, onViewCreated and onResume skip
     * all loading.
     */
    private var type: MessagePageType? = null
    /**
     * onViewCreated assigns only the adapter that matches type, and the other two stay unset in
     * this fragment. Reading an unset lateinit throws, so each click branch below relies on
     * meeting only messages shown on its own page.
     */
    lateinit var collectAdapter: MessageRecyclerAdapter<PepperMessage>
    lateinit var commentAdapter: MessageRecyclerAdapter<PepperMessage>
    lateinit var followerAdapter: MessageRecyclerAdapter<PepperFollower>
    /**
     * Activity-scoped, so every page fragment shares the same instance with the host activity.
     */
    private val playerViewModel: PlayerViewModel by activityViewModels()
    /**
     * Lazy, so requireActivity runs on first use, in the favorite click path, while the fragment
     * is attached.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }
    private val messageViewModel :MessageViewModel by activityViewModels()
    private fun startCommentActivity(accountId: Long){

    }
    private fun startProfileActivity(accountId: Long){
        startActivity(ProfileActivity.newIntent(requireActivity(),accountId))
    }
    /**
     * An anonymous function rather than a lambda, so the bare return statements leave this
     * handler. It serves both the favorite and the comment adapters. position is the tapped row's
     * layout position and is passed back to refreshRedDot.
     */
    private val messageOnItemClicked = fun(message:PepperMessage, position:Int, clickType:MSGItemClickType){
        when(clickType){
            MSGItemClickType.AVATAR ->{
                // Opens the sender's profile, using the message's account id.
                startProfileActivity(message.accountId)
                return
            }
            MSGItemClickType.NAME ->{
                // Opens the current account's own profile. On comment rows, NAME comes from
                // linkName, which the adapter fills with the current account's name.
                startProfileActivity(AccountUtils.getCurrentAccountId(requireContext()))
                return
            }


            else -> {}
        }
        // Runs for every click but an avatar or name tap, which only opens a profile: marks the
        // message read and opens what it is about.
        when(message.type){
            // Marks the comment read, then loads its work. Only when both calls report SUCCESS is
            // the row's dot cleared and the work's comment dialog shown; loading and error states
            // are ignored, so a failure leaves the dot as it was.
            MessageType.COMMENT_WORK->{
                messageViewModel.readWorkComment(requireContext(),message.pepperCommentId).observe(viewLifecycleOwner, Observer {
                    when(it.status){
                        Status.SUCCESS ->{
                            LogUtils.d("Read comment :${message.pepperCommentId}")
                            playerViewModel.findPepperWorkByPepperWorkId(message.pepperWorkId).observe(viewLifecycleOwner, Observer {work->
                                when(work.status){
                                    Status.SUCCESS->{
                                        commentAdapter.refreshRedDot(position,true)
                                        // A SUCCESS result is taken to carry data; a null here
                                        // throws.
                                        val pepperWork = work.data!!.pepperWork.toPepperWork()
                                        val dialogFragment = CommentFragment.newInstance(pepperWork)
                                        dialogFragment.show(
                                            requireActivity().supportFragmentManager,
                                            "comment"
                                        )
                                    }
                                    else -> {}
                                }
                            })

                        }
                        else -> {}
                    }
                })
            }
            // Only marks the comment read and clears the dot; no dialog or screen opens for this
            // type.
            MessageType.COMMENT_COMMENT ->{
                messageViewModel.readCommentComment(requireContext(),message.pepperCommentId).observe(viewLifecycleOwner, Observer {
                    when(it.status){
                        Status.SUCCESS->{
                            LogUtils.d("Read comment comment :${message.pepperCommentId}")
                            commentAdapter.refreshRedDot(position,true)
                        }
                        else -> {}
                    }
                })
            }
            // Same follow-up as COMMENT_WORK once the like is marked read: load the work, clear
            // the dot and show its comments.
            MessageType.LIKE_COMMENT->{
                // Like messages must carry pepperCommentLikeId; a null id throws before any
                // request is made.
                messageViewModel.readCommentLike(requireContext(),message.pepperCommentLikeId!!).observe(viewLifecycleOwner, Observer {
                    when(it.status){
                        Status.SUCCESS ->{
                            LogUtils.d("Read comment like :${message.pepperCommentLikeId}")
                            playerViewModel.findPepperWorkByPepperWorkId(message.pepperWorkId).observe(viewLifecycleOwner, Observer {work->
                                when(work.status){
                                    Status.SUCCESS->{
                                        commentAdapter.refreshRedDot(position,true)
                                        val pepperWork = work.data!!.pepperWork.toPepperWork()
                                        val dialogFragment = CommentFragment.newInstance(pepperWork)
                                        dialogFragment.show(
                                            requireActivity().supportFragmentManager,
                                            "comment"
                                        )
                                    }
                                    else -> {}
                                }
                            })
                        }
                        else -> {}
                    }
                })
            }
            MessageType.FAVORITE ->{
                // Marks the collect read by work id and account id, then loads the work in order
                // to play it.
                messageViewModel.readWorkCollect(requireContext(),message.pepperWorkId,message.accountId).observe(viewLifecycleOwner, Observer {
                    when(it.status){
                        Status.SUCCESS->{
                            LogUtils.d("Read Collect :${message.pepperWorkId}")
                            playerViewModel.findPepperWorkByPepperWorkId(message.pepperWorkId).observe(viewLifecycleOwner, Observer {work->
                                when(work.status){
                                    Status.SUCCESS->{
                                        // The dot is cleared on collectAdapter, the favorite
                                        // page's adapter, unlike the comment branches above.
                                        collectAdapter.refreshRedDot(position,true)
                                        val pepperWork = work.data!!.pepperWork.toPepperWork()
                                        // A deleted work is not played; the user gets a toast
                                        // instead, and the dot stays cleared.
                                        if (!pepperWork.deleted) {
                                            // The work is queued only if nothing is playing or a
                                            // different work is playing. For example, tapping the
                                            // message for the work already playing skips
                                            // insertMedia and only opens the player.
                                            if (playCtrlViewModel.nowPlayingPepperWork != null) {
                                                if (pepperWork.workId != playCtrlViewModel.nowPlayingPepperWork!!.workId) {
                                                    playCtrlViewModel.insertMedia(pepperWork, Channel.MUSIC_PAGE)
                                                    // accountId is set together with each insert, to the
                                                    // owner of the work.
                                                    playCtrlViewModel.accountId = pepperWork.accountId
                                                }
                                            } else {
                                                playCtrlViewModel.insertMedia(pepperWork, Channel.MUSIC_PAGE)
                                                playCtrlViewModel.accountId = pepperWork.accountId
                                            }


                                            // Opened for every work that is not deleted, whether
                                            // or not it was queued.
                                            startActivity(Intent(requireContext(),PlayerActivity::class.java))
                                        } else {
                                            Toast.makeText(requireContext(), "歌曲已删除，无法查看", Toast.LENGTH_SHORT)
                                                .show()
                                        }
                                    }
                                    else -> {}
                                }
                            })

                        }
                        else -> {}
                    }
                })

            }
            else -> {}
        }

    }
    /**
     * Handles follow-page taps. AVATAR and NAME both open the follower's profile by follower.id,
     * BUTTON changes the follow state, and any other click type does nothing.
     */
    private val followerOnItemClicked = fun(follower:PepperFollower,position: Int,clickType:MSGItemClickType){
        when(clickType){
            MSGItemClickType.AVATAR ->{
                startProfileActivity(follower.id)
            }
            MSGItemClickType.NAME ->{
                startProfileActivity(follower.id)
            }
            MSGItemClickType.BUTTON ->{
                // The same call is made in both directions, and the response tells which way it
                // went.
                messageViewModel.follow(requireContext(),follower.id).observe(viewLifecycleOwner, Observer {
                    when(it.status){
                        Status.SUCCESS->{
                            val followerRes = it.data!!
                            // The row update runs on the main thread in the view model's scope.
                            // The followed value is the inverse of unfollowed, and the adapter
                            // posts a followed payload that redraws only the button.
                            messageViewModel.viewModelScope.launch(Dispatchers.Main) {
                                followerAdapter.follow(position,!followerRes.unfollowed)
                            }

                        }
                        else -> {}
                    }
                })
            }
            else -> {}
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // arguments must hold a MessagePageType under MESSAGE_ARG_TYPE; if it is missing, the
            // null fails the non-null cast and throws.
            type = it.getSerializable(MESSAGE_ARG_TYPE) as MessagePageType
        }
    }
    /**
     * Each page builds its adapter over an empty list, attaches it, then starts the load that
     * fills it. FAVORITE and COMMENT share messageOnItemClicked, and FOLLOW gets
     * followerOnItemClicked.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        type?.let{
            when(type){
                MessagePageType.FAVORITE -> {
                    val list = ArrayList<PepperMessage>()
                    collectAdapter= MessageRecyclerAdapter(list,messageOnItemClicked,messageViewModel,this, MessagePageType.FAVORITE)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter= collectAdapter
                    setUpCollect()
                }
                MessagePageType.FOLLOW -> {
                    val list = ArrayList<PepperFollower>()
                    followerAdapter = MessageRecyclerAdapter(list,followerOnItemClicked,messageViewModel,this, MessagePageType.FOLLOW)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = followerAdapter
                    setUpFollower()
                }
                MessagePageType.COMMENT ->{
                    val list = ArrayList<PepperMessage>()
                    commentAdapter= MessageRecyclerAdapter(list,messageOnItemClicked,messageViewModel,this, MessagePageType.COMMENT)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter= commentAdapter
                    setUpComment()
                }
                else -> {}
            }
        }
    }
    private fun setUpCollect() {
        // Each call observes the LiveData that getCollectMessage returns, for the view's
        // lifecycle. SUCCESS replaces the whole list, ERROR shows the message as a toast, and
        // other states change nothing.
        messageViewModel.getCollectMessage(requireContext()).observe(viewLifecycleOwner, Observer {
            when(it.status){
                Status.SUCCESS->{
                    collectAdapter.setItems(it.data!!)
                }
                Status.ERROR->{
                    ToastUtils.show(requireContext(),it.msg)
                }
                else -> {}
            }
        })
    }

    /**
     * Same pattern as setUpCollect, for the follower list.
     */
    private fun setUpFollower(){
        messageViewModel.getFollower(requireContext()).observe(viewLifecycleOwner, Observer {
            when(it.status){
                Status.SUCCESS ->{
                    followerAdapter.setItems(it.data!!)
                }
                Status.ERROR->{
                    ToastUtils.show(requireContext(),it.msg)
                }
                else -> {}
            }
        })
    }
    /**
     * Same pattern again, for the comment page, whose data comes from getMessage.
     */
    private fun setUpComment(){
        messageViewModel.getMessage(requireContext()).observe(viewLifecycleOwner, Observer {
            when(it.status){
                Status.SUCCESS -> {
                    commentAdapter.setItems(it.data!!)
                }
                Status.ERROR->{
                    ToastUtils.show(requireContext(),it.msg)
                }
                else -> {}
            }
        })
    }
    /**
     * Reloads the current page's list on each resume, so read and follow states that changed
     * elsewhere show up, for example after returning from the player or a profile.
     */
    override fun onResume() {
        super.onResume()
        type?.let{
            when(type){
                MessagePageType.FAVORITE -> {
                    setUpCollect()
                }
                MessagePageType.FOLLOW -> {
                    setUpFollower()
                }
                MessagePageType.COMMENT ->{
                    setUpComment()
                }
                else -> {}
            }
        }

    }
}
