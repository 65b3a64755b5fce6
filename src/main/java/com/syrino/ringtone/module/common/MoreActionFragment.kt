/*
 * Shows a bottom sheet of actions for one work and carries out whichever action the user taps,
 * from playing, favoriting and sharing to downloading, setting a ringtone and deleting. The work,
 * the action list and the log channel are read lazily from the fragment arguments. onViewCreated
 * builds a four-column grid, fills the header with the work's title, author, avatar, heat and
 * follow state, and sends every grid click through one lambda keyed on the item's action type.
 * Most results are observed on the view lifecycle. The download bookkeeping is observed on the
 * activity instead, because the sheet dismisses itself before it finishes. A download first checks
 * a balance stored in shared preferences, and after a logged download that balance is refreshed
 * from the user's level detail and written back.
 */
package com.syrino.ringtone.module.common

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.model.MoreActionItem
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BaseMoreActionAdapter
import com.syrino.ringtone.module.common.adapter.MoreActionType
import com.syrino.ringtone.module.common.base.BaseBottomSheetDialogFragment
import com.syrino.ringtone.module.common.base.LevelUpChecker
import com.syrino.ringtone.module.common.viewmodel.FavoriteViewModel
import com.syrino.ringtone.module.player.view.CommentFragment
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NumberUtils
import com.syrino.ringtone.utils.RecyclerViewUtils
import com.syrino.ringtone.utils.RingtoneUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle keys shared by the constructor that writes the arguments and the lazy properties that
 * read them back.
 */
private const val ARG_PEPPER_WORK = "argument_pepper_work"
private const val ARG_LIST = "argument_list"
private const val ARG_CHANNEL = "argument_channel"

/**
 * Bottom sheet of actions for one work. The work, the item list and the log channel are fixed when
 * the sheet is constructed, and kept in its arguments so the sheet survives being recreated.
 */
class MoreActionFragment() : BaseBottomSheetDialogFragment() {
    /**
     * The list is copied into an ArrayList before it is stored, because putSerializable needs a
     * Serializable value and ArrayList is one. The no-argument primary constructor is the one the
     * fragment manager uses when it recreates the sheet, and the arguments set here are what let
     * that copy rebuild its state.
     */
    constructor(pepperWork: PepperWork, list: List<MoreActionItem>, channel: Channel = Channel.DISCOVER) : this() {
        arguments = Bundle().apply {
            putSerializable(ARG_PEPPER_WORK, pepperWork)
            putSerializable(ARG_LIST, ArrayList(list))
            putSerializable(ARG_CHANNEL, channel)
        }
    }

    /**
     * Lazy, so the arguments are read on first access. Touching this before arguments are set
     * makes requireArguments throw.
     */
    val pepperWork: PepperWork by lazy { requireArguments().getSerializable(ARG_PEPPER_WORK) as PepperWork }
    /**
     * The cast to a typed list cannot be checked at runtime, because the value comes back from the
     * bundle as a plain Serializable.
     */
    @Suppress("UNCHECKED_CAST")
    private val list: List<MoreActionItem> by lazy { requireArguments().getSerializable(ARG_LIST) as List<MoreActionItem> }
    val channel: Channel by lazy { requireArguments().getSerializable(ARG_CHANNEL) as Channel }
    /**
     * Nullable because it is only built in onViewCreated. The click lambda and the observers reach
     * it through safe calls.
     */
    private var adapter: BaseMoreActionAdapter? = null
    /**
     * Holds the current favorite state of the work. The isFavorite query sets it, and so does each
     * successful toggle, and it is passed to favoritePepperWork as the state before the toggle.
     */
    private var isCollected: Boolean = false
    /**
     * Scoped to this fragment, so follow and favorite state do not outlive the sheet.
     */
    private val followViewModel by viewModels<FollowViewModel>()
    private val favoriteViewModel by viewModels<FavoriteViewModel>()
    /**
     * Built from the activity, so the player controls are shared with the rest of that activity
     * rather than owned by the sheet.
     */
    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }
    /**
     * Activity-scoped, so the refresh flag set after a favorite or delete can be seen by other
     * fragments of the same activity that use this view model.
     */
    private val profileViewModel by activityViewModels<ProfileViewModel>()

    /**
     * Created when the fragment instance is constructed, and used only by the download counting
     * request in downloadMusic.
     */
    val workApi = ApiClient.createService(PepperWorkApi::class.java)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        LayoutInflater.from(requireContext()).inflate(R.layout.fragment_base_more_action, container, false)

    /**
     * The header and grid are filled from the work in the arguments, and every request result is
     * tied to the view lifecycle unless stated otherwise below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Four columns, which matches the height rule below: four items make one row.
        requireView().findViewById<RecyclerView>(R.id.gridRecyclerView).layoutManager = GridLayoutManager(requireContext(), 4)
        requireView().findViewById<RecyclerView>(R.id.gridRecyclerView).addItemDecoration(
            RecyclerViewUtils.getMoreActionItemDecoration(
                requireContext()
            )
        )
        // One row of four items fits in 100dp, more items get two rows
        val scale = requireContext().resources.displayMetrics.density
        // The height is converted from dp to pixels, with 0.5 added so the conversion rounds. At
        // density 2.0, three items give 100 × 2 + 0.5 = 200.5, so 200 px. Five items give 400 px.
        // Any count above four, nine included, still gets the 200dp height.
        if (list.size <= 4) {
            requireView().findViewById<RecyclerView>(R.id.gridRecyclerView).layoutParams.height =
                (100 * scale + 0.5f).toInt()
        } else {
            requireView().findViewById<RecyclerView>(R.id.gridRecyclerView).layoutParams.height =
                (200 * scale + 0.5f).toInt()
        }

        // The click lambda receives the tapped item and its position. Only the item's type is used
        // to pick the branch.
        adapter = BaseMoreActionAdapter(
            playCtrlViewModel, favoriteViewModel, this,
            pepperWork
        ) { type, position ->
            when (type.type) {
                MoreActionType.PLAY -> {
                    // Logging and the level check run only when insertMedia returns true. The
                    // account id is set and the sheet dismissed in both cases.
                    if(playCtrlViewModel.insertMedia(pepperWork, Channel.MUSIC_PAGE)) {
                        FireBaseUtils.get().log(FireBaseEvent.CLICK, pepperWork, requireActivity().javaClass.simpleName)
                        BackendLogUtils.log(requireContext(), Action.CLICK, requireActivity().javaClass.simpleName, pepperWork).observe(viewLifecycleOwner, androidx.lifecycle.Observer {   })
                        checkUserLevelUp()
                    }
                    playCtrlViewModel.accountId = pepperWork.accountId
                    this.dismiss()
                }
                MoreActionType.FAVORITE -> {
                    // Each step inside runs only when requireLogin returns false.
                    if (!AccountUtils.requireLogin(requireContext())) {
                        favoriteViewModel.favoritePepperWork(requireContext(), pepperWork.workId, isCollected)
                            .observe(viewLifecycleOwner, Observer {
                                when (it.status) {
                                    Status.SUCCESS -> {
                                        // A collection record with deleted false means the work is
                                        // now favorited. The flag, the adapter and the choice
                                        // between the favorite and unfavorite log entry all follow
                                        // from that one value.
                                        isCollected = !it.data!!.collection.deleted
                                        adapter?.setFavorite(isCollected)
                                        if(!it.data.collection.deleted) {
                                            BackendLogUtils.log(
                                                requireContext(),
                                                Action.FAVORITE,
                                                channel,
                                                pepperWork
                                            )
                                                .observe(
                                                    viewLifecycleOwner,
                                                    androidx.lifecycle.Observer {
                                                        when (it.status) {
                                                            Status.SUCCESS -> {
                                                            }
                                                            else -> {
                                                            }
                                                        }
                                                    })
                                        }else{
                                            BackendLogUtils.log(
                                                requireContext(),
                                                Action.UNFAVORITE,
                                                channel,
                                                pepperWork
                                            )
                                                .observe(
                                                    viewLifecycleOwner,
                                                    androidx.lifecycle.Observer {
                                                        when (it.status) {
                                                            Status.SUCCESS -> {
                                                            }
                                                            else -> {
                                                            }
                                                        }
                                                    })
                                        }
                                        // Raised after either direction of the toggle, so lists
                                        // that show favorites can reload.
                                        profileViewModel.isRefreshList().value = true
                                        checkUserLevelUp()
                                    }
                                    else -> {
                                    }
                                }
                            })
                    }
                }
                MoreActionType.COMMENT -> {
                    // The comment sheet is shown on the activity's fragment manager, so it stays
                    // up after this sheet is dismissed on the next line.
                    val commentFragment = CommentFragment.newInstance(pepperWork)
                    commentFragment.show(requireActivity().supportFragmentManager, "comment")
                    dismiss()
                }
                // The sheet is dismissed straight away whatever the permission outcome. If any
                // permission is refused, nothing is shown.
                MoreActionType.SHARE -> {
                    // The request runs on the activity, so its answer still comes after this
                    // sheet is dismissed below.
                    val activity = requireActivity()
                    PermissionX.init(activity)
                        .permissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .request { allGranted, _, _ ->
                            if (allGranted) {
                                val shareDialogFragment =
                                    ShareDialogFragment.newInstance(pepperWork)
                                shareDialogFragment.show(
                                    activity.supportFragmentManager,
                                    "share_modal_bottom_sheet"
                                )
                            }
                        }
                    this.dismiss()
                }
                MoreActionType.DOWNLOAD -> {
                    // Only a stored value of exactly 0 blocks the download. A balance that was
                    // never stored reads as the default -1, so it passes; a balance of 3 passes
                    // too.
                    if (SharedPrefsUtils.getInt("download_balance", -1, requireContext()) != 0) {
                        // Requested on the fragment. On refusal the sheet shows a toast and
                        // closes. On grant it stays open until downloadMusic finishes the copy.
                        PermissionX.init(this)
                            .permissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                            .request { allGranted, _, _ ->
                                if (allGranted) {
                                    downloadMusic(pepperWork, requireContext())
                                } else {
                                    ToastUtils.show(
                                        requireContext(),
                                        R.string.read_ext_permission_rational_download
                                    )
                                    this.dismiss()
                                }
                            }
                    } else {
                        // This branch neither requests permissions nor dismisses, so the sheet
                        // stays open.
                        Toast.makeText(requireContext(), "您的下载次数已用完", Toast.LENGTH_SHORT).show()
                    }
                }
                // Opens the author's profile without dismissing the sheet, as the avatar click
                // below also does.
                MoreActionType.AUTHOR -> {
                    startActivity(ProfileActivity.newIntent(requireContext(), pepperWork.accountId))
                }
                MoreActionType.RINGTONE -> {
                    // Logged before the permission request, so the event is recorded even when the
                    // user then refuses.
                    FireBaseUtils.get().log(FireBaseEvent.RINGTONE, pepperWork, javaClass.simpleName)
                    PermissionX.init(this)
                        .permissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .request { allGranted, _, _ ->
                            if (allGranted) {
                                setRingtone(pepperWork, requireContext())
                            } else {
                                ToastUtils.show(requireContext(), R.string.read_ext_permission_rational_download)
                            }
                        }
                }
                MoreActionType.DELETE -> {
                    // A confirmation dialog, and nothing is deleted unless its positive button is
                    // pressed.
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.alert_dialog_delete_audio_title)
                        .setMessage(R.string.alert_dialog_delete_audio_content)
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            if (!AccountUtils.requireLogin(requireContext())) {
                                // On success the shared refresh flag is raised and the sheet
                                // closes. An error is only logged, and the sheet stays open.
                                profileViewModel
                                    .deletePepperWork(
                                        requireContext(),
                                        pepperWork.workId
                                    )
                                    .observe(viewLifecycleOwner, Observer {
                                        when (it.status) {
                                            Status.SUCCESS -> {
                                                profileViewModel.isRefreshList().value = true
                                                this.dismiss()
                                            }
                                            Status.ERROR -> {
                                                LogUtils.d("Error: ${it.msg}")
                                            }

                                            else -> {

                                            }
                                        }
                                    })
                            }
                        }
                        .show()
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.colorBlack)
                        )

                }
                else -> {

                }
            }
        }
        // The adapter is attached before the list is submitted, so the grid shows the items as
        // soon as they arrive.
        requireView().findViewById<RecyclerView>(R.id.gridRecyclerView).adapter = adapter
        adapter?.submitList(list)
        // Only deleted works switch on the adapter's download limit. Live works leave it
        // untouched.
        if(pepperWork.deleted)
            adapter?.downloadLimit(true)
        // Loads the author's avatar URI into the header image. Any status other than success or
        // error is ignored.
        playCtrlViewModel.getAccountAvatar(requireContext(), pepperWork.accountId)
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        LogUtils.d("AVATAR_GETTING_SUCCESS")
                        requireView().findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(it.data!!)
                    }
                    Status.ERROR -> {
                        // A single retry with the work's account id. If
                        // that also fails, the avatar stays unset.
                        playCtrlViewModel.getAccountAvatar(
                            requireContext(),
                            pepperWork.accountId
                        )
                            .observe(viewLifecycleOwner, Observer {
                                when (it.status) {
                                    Status.SUCCESS -> {
                                        requireView().findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(it.data!!)
                                    }
                                    else -> {
                                    }
                                }
                            })
                        LogUtils.d("AVATAR_GETTING_ERROR, ${playCtrlViewModel.accountId}")
                    }
                    else -> {
                    }
                }
            })

        // Fills the author's heat and pendant image. A failure shows the error message as a toast,
        // and the header keeps whatever the layout shows by default.
        profileViewModel.getProfileByAccountId(requireContext(), pepperWork.accountId)
            .observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        requireView().findViewById<TextView>(R.id.heat).text =
                            NumberUtils.getFormatHeatString(it.data!!.accountHeat)
                        requireView().findViewById<SimpleDraweeView>(R.id.pendantLayout).setImageURI(it.data.pepperProfile.account.pendantUrl)
                    }
                    Status.ERROR -> {
                        ToastUtils.show(requireContext(), it.msg)
                    }
                    else -> {
                    }
                }
            })
        requireView().findViewById<TextView>(R.id.title).text = pepperWork.workName
        requireView().findViewById<TextView>(R.id.author).text = pepperWork.accountName
        // On the user's own work the follow button is hidden, and neither the follow query nor the
        // click listener is set up.
        if (AccountUtils.getCurrentAccountId(requireContext()) == pepperWork.accountId)
            requireView().findViewById<ConstraintLayout>(R.id.followButton).visibility = View.GONE
        else {
            // Only a successful query updates the button. Any other status leaves it as laid out.
            followViewModel.isFollowed(requireContext(), pepperWork.accountId)
                .observe(viewLifecycleOwner, Observer {
                    if (it.status == Status.SUCCESS)
                    {
                        FollowViewModel.updateFollowView(
                            requireView().findViewById<ConstraintLayout>(R.id.followButton), requireContext(), it.data!!
                        )
                    }
                })
            // Each click starts a new follow request and adds a new observer, all of them bound to
            // the view lifecycle.
            requireView().findViewById<ConstraintLayout>(R.id.followButton).setOnClickListener { view ->
                LogUtils.d("FOLLOW clicked")
                followViewModel.follow(requireContext(), pepperWork.accountId)
                    .observe(viewLifecycleOwner, Observer {
                        when (it.status) {
                            Status.SUCCESS -> {
                                LogUtils.d("FOLLOW before update ${it.data!!.unfollowed}")
                                // The response reports unfollowed, so the button is drawn as
                                // followed exactly when unfollowed is false.
                                FollowViewModel.updateFollowView(
                                    view, requireContext(), !(it.data.unfollowed)
                                )
                            }
                            Status.ERROR -> {
                                ToastUtils.show(requireContext(), R.string.follow_failed)
                            }
                            else -> {}
                        }
                    }
                    )
            }
        }
        // Observed with the fragment as owner rather than the view lifecycle, and each value is
        // passed straight to the adapter as the playing state.
        playCtrlViewModel.playItemEvent.observe(this, Observer {
            val isPlaying = it.peekContent()
            adapter?.updatePlayingState(isPlaying)
        })
        requireView().findViewById<SimpleDraweeView>(R.id.avatar).setOnClickListener {
            startActivity(
                ProfileActivity.newIntent(
                    requireContext(),
                    pepperWork.accountId
                )
            )
        }
        // One isFavorite query is sent for each FAVORITE entry in the list. A list without one
        // leaves isCollected false.
        list.forEach {
            if (it.type == MoreActionType.FAVORITE) {
                favoriteViewModel.isFavorite(requireContext(), pepperWork.workId)
                    .observe(viewLifecycleOwner, Observer {
                        if (it.status == Status.SUCCESS) {
                            isCollected = it.data!!.collected
                            adapter?.setFavorite(it.data.collected)
                        }
                    })
            }
        }

        // The cancel text just closes the sheet. No request is made.
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            this.dismiss()
        }
    }

    fun setRingtone(pepperWork: PepperWork, context: Context) {
        RingtoneUtils.setRingtone(pepperWork, context)
    }

    /**
     * Copies the work into shared music storage and records the download.
     */
    fun downloadMusic(pepperWork: PepperWork, context: Context) {
        // Taken while the sheet is attached: the download log and the balance refresh below run on
        // the activity, since the sheet is dismissed before they answer.
        val activity = requireActivity()
        // Fetched here, before the download starts, so that it is in hand when the callback later
        // refreshes the user's level detail.
        val pointViewModel = getPointViewModel()
        // Downloads into a folder named after the app inside the public Downloads directory. The
        // file name comes from downloadFileName, the same one the copy step uses later.
        IoUtils.download(
            context,
            pepperWork.url,
            Environment.DIRECTORY_DOWNLOADS,
            context.getString(R.string.app_name) + "/" + downloadFileName(pepperWork.workName)
        ) { uri: Uri?, path: String? ->
            if (path != null) {
                FireBaseUtils.get().logWithoutBackend(FireBaseEvent.DOWNLOAD, pepperWork, javaClass.simpleName)
                // Read when the download finishes, not when it was requested.
                val accountId = AccountUtils.getCurrentAccountId(context)
                // If there is no token, the download is not counted.
                AccountUtils.getCurrentAccountToken(context).let { token ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // Runs on the main dispatcher and its result is ignored. The copy below
                        // waits for it, and a failed request does not stop the copy or the dismiss.
                        if (token != null) runCatching {
                            workApi.downloadPepperWork(
                                token,
                                accountId,
                                pepperWork.workId
                            )
                        }
                        // A channel of UNKNOWN skips both the backend log and the balance refresh
                        // that follows its success.
                        if (channel != Channel.UNKNOWN) {
                            BackendLogUtils.log(
                                context,
                                Action.DOWNLOAD,
                                channel,
                                pepperWork
                            )
                                .observe(
                                    activity,
                                    androidx.lifecycle.Observer {
                                        when (it.status) {
                                            Status.SUCCESS -> {
                                                // Runs only after the download log succeeds. The new
                                                // balance is stored before the level-up check.
                                                pointViewModel.getUserLevelDetail(context).observe(activity, androidx.lifecycle.Observer  {
                                                    when (it.status) {
                                                        Status.SUCCESS -> {
                                                            it.data?.let {
                                                                updateLocalDownloadBalance(it, context)
                                                                LevelUpChecker.checkLevelUpByUserLevelDetail(activity, it)
                                                            }
                                                        }
                                                        else -> {
                                                        }
                                                    }
                                                })
                                            }
                                            else -> {
                                            }
                                        }
                                    })
                        }
                        // The copy returns a URI on success and null on failure, and that choice
                        // decides which toast is shown.
                        FileUtils.copyPrivateToMusicForDownload(
                            context,
                            downloadFileName(pepperWork.workName),
                            path
                        )?.let { uri ->
                            ToastUtils.show(
                                context,
                                context.resources.getString(R.string.download_success, "Music/丸音"),
                                time = Toast.LENGTH_LONG
                            )
                        } ?: run {
                            ToastUtils.show(context, "复制到外部存储失败！")
                        }
                        // Also runs when the copy fails, after the failure toast. A sheet whose
                        // activity was recreated meanwhile is no longer added, and its restored
                        // copy stays open.
                        if (isAdded) this@MoreActionFragment.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Slashes and backslashes become underscores so the name cannot add folders to the path. For
     * example, "a/b" gives "a_b.mp3", and a null name gives "null.mp3".
     */
    private fun downloadFileName(workName: String?): String =
        "$workName.mp3".replace('/', '_').replace('\\', '_')

    internal fun updateLocalDownloadBalance(userLevelDetail: UserLevelDetail, context: Context) {
        // If no right has type 1, the stored balance becomes 0, and the next download is refused.
        var downLoadBalance = 0
        userLevelDetail.rightList.forEach {
            // Right type 1 carries the download balance
            if (it.rightType == 1) {
                downLoadBalance = it.rightBalance
            }
        }
        SharedPrefsUtils.putInt("download_balance", downLoadBalance, context)

    }

}
