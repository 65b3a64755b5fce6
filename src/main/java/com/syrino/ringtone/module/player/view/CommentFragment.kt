/*
 * A bottom sheet that lists, sorts, likes, reports, deletes and posts comments for the single
 * PepperWork handed to it through its arguments. newInstance stores the work in the arguments and
 * onCreate reads it back. onViewCreated feeds LiveData lists from CommentViewModel into a
 * CommentAdapter, and routes the adapter's click callback to the like, reply, menu and profile
 * handlers. The reply target in replyToComment is shared by three parts: the REPLY click sets it,
 * the keyboard-hidden listener clears it, and sendComment consumes it. onStart sizes the sheet to
 * the screen and attaches the behavior callback once; onDestroy tells the activity-scoped
 * PlayerViewModel to refresh the comment count.
 */
package com.syrino.ringtone.module.player.view

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.CommentItemDecoration
import com.syrino.ringtone.module.common.ShareDialogFragment
import com.syrino.ringtone.module.common.base.BaseBottomSheetDialogFragment
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.home.datasource.CommentSortMode
import com.syrino.ringtone.module.home.viewmodel.CommentViewModel
import com.syrino.ringtone.module.player.adapter.CommentAdapter
import com.syrino.ringtone.module.player.adapter.CommentViewType
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.KeyboardUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils

import gun0912.tedkeyboardobserver.TedKeyboardObserver

class CommentFragment : BaseBottomSheetDialogFragment() {

    /**
     * Created in onViewCreated, so it is null before that; every use goes through a safe call.
     */
    internal var adapter: CommentAdapter? = null
    /**
     * Taken from the layout params of the CoordinatorLayout child that holds this view, both in
     * onStart and in expandCommentDialog.
     */
    internal var mBehavior: BottomSheetBehavior<*>? = null
    /**
     * Comment being replied to; sendComment sends its commentId as the reply id, or 0L when this
     * is null, which posts a top-level comment.
     */
    private var replyToComment: PepperCommentWithLikeness? =
            null
    /**
     * Read from the arguments in onCreate; share, sorting and sending all depend on it.
     */
    internal var pepperWork: PepperWork? = null

    companion object {

        /**
         * Puts the work into the arguments as a Serializable under PEPPER_WORK_COMMENT; onCreate
         * reads it back with a non-null cast, so a fragment built without this method fails there.
         */
        fun newInstance(pepperWork: PepperWork): CommentFragment {
            val fragment = CommentFragment()
            val bundle = Bundle()
            bundle.putSerializable(PEPPER_WORK_COMMENT, pepperWork)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Scoped to this fragment, while playerViewModel is shared with the host activity so the count
     * refresh in onDestroy reaches other screens.
     */
    internal val commentViewModel: CommentViewModel by viewModels()
    private val playerViewModel: PlayerViewModel by activityViewModels()
    /**
     * Built lazily on first access, in the share click, by which point requireActivity has an
     * activity to return.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    /**
     * Set together with replyToComment, to true on a reply click and to false when the keyboard
     * hides.
     */
    private var isReplying = false

    /**
     * onStart runs each time the dialog becomes visible, so this flag keeps the peek height, the
     * initial collapse and the state callback from being applied more than once.
     */
    private var sheetCallbackAdded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrong-typed argument makes this cast throw.
        pepperWork = arguments?.get(PEPPER_WORK_COMMENT) as PepperWork
        // Called with the keyboard's visibility; when it hides, the hint and the reply target are
        // reset, so closing the keyboard cancels a pending reply.
        TedKeyboardObserver(requireActivity()).listen {
            if (!it) {
                view?.findViewById<AppCompatEditText>(R.id.commentEditText)?.setHint(R.string.comment_edit_text_hint)
                replyToComment = null
                isReplying = false
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog adds the returned view itself.
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pepperWork?.apply {

            // Loads the list in the default sort mode; each emission is passed to the adapter's
            // submitList.
            commentViewModel.createCommentSourceByMode(requireContext(), workId)
                    .observe(viewLifecycleOwner, Observer {

                        adapter?.submitList(it)

                    })
        }

        // The adapter calls back with the item, its position and a CommentViewType naming which
        // part of the row was tapped.
        adapter = CommentAdapter(viewLifecycleOwner, commentViewModel) { item, position, viewType ->
            when (viewType) {
                CommentViewType.LIKE -> {
                    // The position is passed on so that the adapter can update that one row once
                    // the server answers.
                    likeComment(item, position)
                    pepperWork?.let {
                        FireBaseUtils.get().log(FireBaseEvent.COMMENT_FAVORITE, it, requireContext().javaClass.simpleName)
                    }
                }

                CommentViewType.REPLY -> {
                    // The sheet is expanded before the login check, so it expands even when
                    // requireLogin returns true and the branch stops without setting a reply
                    // target.
                    expandCommentDialog()
                    if (AccountUtils.requireLogin(requireContext())) {
                        KeyboardUtils.showKeyboard(requireView().findViewById<AppCompatEditText>(R.id.commentEditText), requireActivity())
                        return@CommentAdapter
                    }

                    // From here on a send goes out as a reply to this comment, until the keyboard
                    // hides or the send clears it.
                    replyToComment = item
                    isReplying = true
                    //set hint
                    requireView().findViewById<AppCompatEditText>(R.id.commentEditText).setHint(getString(R.string.comment_reply_to_comment_format, item.pepperComment.accountName))

                    // Focus and the soft keyboard are requested only if the edit text is not
                    // already focused.
                    if (requireActivity().currentFocus != requireView().findViewById<AppCompatEditText>(R.id.commentEditText)) {
                        requireView().findViewById<AppCompatEditText>(R.id.commentEditText).requestFocus()
                        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.commentEditText), InputMethodManager.SHOW_IMPLICIT)
                    }

                }

                CommentViewType.LONG_CLICK -> {
                    showLongClickMenu(item, position)
                }

                // A true result from requireLogin ends the branch; otherwise it opens the profile
                // of the comment's author by accountId.
                CommentViewType.AVATAR -> {
                    if (AccountUtils.requireLogin(requireContext())) {
                        return@CommentAdapter
                    } else {
                        startActivity(ProfileActivity.newIntent(requireContext(), item.pepperComment.accountId))
                    }
                }
            }
        }

        // The second decoration is inset by 64dp, converted to pixels with dip2px.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(RecyclerViewUtils.getCommentDecoration(requireContext()))
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(
                CommentItemDecoration(requireContext(), 1).apply {
                    setHorizontalMargin(PxUtils.dip2px(requireContext(), 64f))
                }
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.setAdapter(adapter)

        requireView().findViewById<AppCompatImageView>(R.id.closeComment).setOnClickListener {
            dismiss()
        }
        // A share dialog opens only while playCtrlViewModel reports a playing work and pepperWork
        // is set; the sheet is dismissed in either case.
        requireView().findViewById<AppCompatImageView>(R.id.share).setOnClickListener {

            if (playCtrlViewModel.nowPlayingPepperWork != null && pepperWork != null) {
                ShareDialogFragment.newInstance(pepperWork!!)
                        .show(requireActivity().supportFragmentManager, "share_modal_bottom_sheet")
            }
            dismiss()

        }
        requireView().findViewById<TextView>(R.id.currentPlayTitle)?.apply {
            text = pepperWork?.workName
        }
        // Enter, the send action and IME_NULL all trigger a send; returning true marks every
        // editor action as handled, including ones that do not send.
        requireView().findViewById<AppCompatEditText>(R.id.commentEditText).setOnEditorActionListener { _, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                sendComment()
            }
            true
        }

        // The selected tab takes the content color and the other tab the name color; this one
        // reloads in the default mode, and each tap requests a fresh LiveData with its own
        // observer.
        requireView().findViewById<TextView>(R.id.hotComment).setOnClickListener {
            requireView().findViewById<TextView>(R.id.hotComment).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCommentContent))
            requireView().findViewById<TextView>(R.id.leastComment).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCommentName))
            pepperWork?.apply {

                commentViewModel.createCommentSourceByMode(requireContext(), workId)
                        .observe(viewLifecycleOwner, Observer {

                            adapter?.submitList(it)

                        })
            }
        }

        requireView().findViewById<TextView>(R.id.leastComment).setOnClickListener {
            requireView().findViewById<TextView>(R.id.hotComment).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCommentName))
            requireView().findViewById<TextView>(R.id.leastComment).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCommentContent))
            pepperWork?.apply {
                // Passes DATECREATED to sort by creation time instead of the default mode.
                commentViewModel.createCommentSourceByMode(requireContext(), workId, CommentSortMode.DATECREATED)
                        .observe(viewLifecycleOwner, Observer {

                            adapter?.submitList(it)

                        })
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // A nullable cast, since the dialog may not exist yet.
        val dialog = dialog as BottomSheetDialog?
        if (dialog != null) {
            // The translucent status flag lets the window draw under the status bar.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val bottomSheet = dialog.delegate!!.findViewById<View>(R.id.design_bottom_sheet)
            // Makes the sheet as tall as the display, so the expanded state fills the screen while
            // the collapsed state shows the 500dp peek set below.
            bottomSheet?.layoutParams?.height = requireContext().resources.displayMetrics.heightPixels

        }
        // Deferred with post so it runs after layout, once the view sits in the sheet's
        // CoordinatorLayout; it returns if the view is gone by then.
        view?.post {
            val parent = (view ?: return@post).parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            // mBehavior is refreshed on every start, even when the callback is not added again.
            mBehavior = params.behavior as BottomSheetBehavior<*>?
            if (sheetCallbackAdded) return@post
            sheetCallbackAdded = true
            mBehavior?.apply {
                peekHeight = PxUtils.dip2px(requireContext(), 500F)
                state = BottomSheetBehavior.STATE_COLLAPSED
            }
            mBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    LogUtils.d("onStateChanged $newState")
                    // Only STATE_EXPANDED shows expandLayout and hides commentRectangle;
                    // collapsed, dragging, settling and every other state reverse both.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        view?.findViewById<ConstraintLayout>(R.id.expandLayout)?.visibility = View.VISIBLE
                        view?.findViewById<AppCompatImageView>(R.id.commentRectangle)?.visibility = View.GONE
                    } else {
                        view?.findViewById<ConstraintLayout>(R.id.expandLayout)?.visibility = View.GONE
                        view?.findViewById<AppCompatImageView>(R.id.commentRectangle)?.visibility = View.VISIBLE
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })


        }
    }

    /**
     * Looks up the behavior the same way onStart does and expands the sheet; the casts assume the
     * view's parent uses CoordinatorLayout params.
     */
    private fun expandCommentDialog() {

        val parent = requireView().parent as View
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        mBehavior = params.behavior as BottomSheetBehavior<*>?
        mBehavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }


    private fun showLongClickMenu(item: PepperCommentWithLikeness, position: Int) {
        // The array depends on whether the current account wrote the comment. Items are matched by
        // index below, so both arrays must list copy, report and then delete in that order.
        val modes = if (item.pepperComment.accountId == AccountUtils.getCurrentAccountId(requireContext())) {
            R.array.comment_long_click_menu_with_delete
        } else {
            R.array.comment_long_click_menu
        }
        AlertDialog.Builder(requireContext())
                .setItems(modes) { _, which ->
                    when (which) {
                        0 -> {
                            //copy
                            StringUtils.copyToClipBoard(requireContext(), item.pepperComment.content, "comment")
                        }
                        1 -> {
                            //report
                            commentViewModel.reportComment(requireContext(), item.pepperComment.commentId, item.pepperComment.workId)
                                    .observe(this, Observer {
                                        when (it?.status) {
                                            Status.SUCCESS -> {
                                                ToastUtils.show(requireContext(), getString(R.string.comment_report_success))
                                            }
                                            else -> {}
                                        }
                                    })
                        }
                        2 -> {
                            //delete
                            commentViewModel.deleteComment(requireContext(), item.pepperComment.commentId, item.pepperComment.workId)
                                    .observe(this, Observer {
                                        when (it?.status) {
                                            Status.SUCCESS -> {
                                                //refresh list
                                                ToastUtils.show(requireContext(), getString(R.string.comment_delete_success))
                                                // After a successful delete, the data source is
                                                // refreshed through updateComments.
                                                updateComments()
                                            }
                                            else -> {}
                                        }
                                    })
                        }
                    }
                }
                .create().show()
    }

    /**
     * Picks like or unlike from the row's current flag. On success, the returned boolean is handed
     * to adapter.likeComment for that position; data!! throws if a success carries no data.
     */
    private fun likeComment(item: PepperCommentWithLikeness, position: Int) {

        when (!item.like) {
            true -> {

                commentViewModel.likeCommentByWorkId(requireContext(), item.pepperComment.commentId, item.pepperComment.workId)
                        .observe(this, Observer {
                            when (it?.status) {
                                Status.SUCCESS -> {
                                    val like: Boolean = it.data!!
                                    LogUtils.d("Like success")
                                    adapter?.likeComment(position, like)
                                }
                                else -> {}
                            }
                        })
            }
            false -> {

                commentViewModel.unlikeCommentByWorkId(requireContext(), item.pepperComment.commentId, item.pepperComment.workId)
                        .observe(this, Observer {
                            when (it?.status) {
                                Status.SUCCESS -> {
                                    val like: Boolean = it.data!!
                                    LogUtils.d("Unlike success")
                                    adapter?.likeComment(position, like)
                                }
                                else -> {}
                            }
                        })
            }
        }

    }

    /**
     * Asks the view model to refresh the comment data source. Every status branch is empty, so
     * this observer does nothing with the result.
     */
    internal fun updateComments() {
        pepperWork?.also {
            commentViewModel.refreshCommentDataSource()
                    .observe(this, Observer {
                        when (it.status) {
                            Status.LOADING -> {

                            }
                            Status.SUCCESS -> {
                            }
                            Status.ERROR -> {
                            }
                        }
                    })
        }

    }

    private fun sendComment() {
        val commentEditText = requireView().findViewById<AppCompatEditText>(R.id.commentEditText)
        if (AccountUtils.requireLogin(requireContext())) {
            return
        }
        // The replyToComment!! reads rely on nothing else changing the field between the null
        // check and the read, which holds on the main thread.
        val replyToId =
                if (replyToComment != null && replyToComment!!.pepperComment != null) {
                    replyToComment!!.pepperComment.commentId
                } else {
                    0L
                }
        // Only spaces are stripped, so "   " becomes "" and shows the empty hint, while text made
        // only of tabs or newlines still goes out. An early return here keeps the reply target.
        if (commentEditText.editableText.toString().isEmpty() || commentEditText.editableText.toString().replace(" ", "").isEmpty()) {
            ToastUtils.show(requireContext(), R.string.comment_sent_empty_hint)
            return
        }
        // The reply target is dropped before the request, so the next send is top-level unless
        // another reply is chosen.
        replyToComment = null

        // The text is read as a String here, which is why clearing the field after this call does
        // not change what is sent.
        commentViewModel.insertComment(
                requireContext(),
                replyToId,
                commentEditText.editableText.toString(),
                pepperWork!!.workId
        ).observe(
                this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    ToastUtils.show(requireContext(), R.string.comment_sent_success)
                    // On success the list is refreshed and the event is logged; other statuses do
                    // nothing.
                    updateComments()
                    FireBaseUtils.get().log(FireBaseEvent.COMMENT, pepperWork!!,javaClass.simpleName)
                    checkUserLevelUp()
                }
                else -> {}
            }
        }
        )

        // The field is cleared as soon as the request is issued, without waiting for its result.
        commentEditText?.text?.clear();

        LogUtils.d("Focus ${requireActivity().currentFocus}")
        // Hides the keyboard from whichever view has focus, falling back to the edit text; the
        // keyboard listener from onCreate then resets the hint.
        KeyboardUtils.hideKeyboard(requireActivity() as Activity, requireActivity().currentFocus
                ?: commentEditText)

    }

    override fun onDestroy() {
        super.onDestroy()
        // postValue hands true to refreshCommentCount on the main thread, so observers on the
        // activity's view model can reload the count after the sheet is gone.
        playerViewModel.refreshCommentCount.postValue(true)
    }

}

/**
 * Key shared by newInstance and onCreate for the serialized work.
 */
const val PEPPER_WORK_COMMENT = "pepper_work_for_comment"
