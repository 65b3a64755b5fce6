/*
 * Shows the signed-in account's profile header, three work tabs and an unread-message dot, and
 * opens settings, messages, pendant, privilege, follow-list and image-picker screens from its
 * buttons. loadProfile observes the stored profile: each non-null emission caches it in profile,
 * redraws the header and resolves the background, and only the first one builds the tab pager.
 * onActivityResult picks the follow-up by request code: reload the profile, recheck messages,
 * apply a new pendant URL, or upload a picked image as background and redraw it. Click handlers
 * read profile and pendantUrl, so the pendant click does nothing until a profile has arrived.
 */
package com.syrino.ringtone.module.profile.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.module.common.base.BaseFragment
import com.syrino.ringtone.module.home.adapter.MainPagerAdapter
import com.syrino.ringtone.module.message.view.MessageActivity
import com.syrino.ringtone.module.message.view.MessagePageType
import com.syrino.ringtone.module.message.viewmodel.MessageViewModel
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.module.setting.PepperSettingsActivity
import com.syrino.ringtone.module.userlevel.view.PRODUCER_TYPE
import com.syrino.ringtone.module.userlevel.view.PendantActivity
import com.syrino.ringtone.module.userlevel.view.PrivilegeActivity
import com.syrino.ringtone.module.userlevel.view.USER_TYPE
import com.syrino.ringtone.utils.NumberUtils
import com.syrino.ringtone.utils.ToastUtils

private const val PROFILE_EXTRA_ACCOUNT_ID = "activity_profile_account_id"
/**
 * Request codes tell onActivityResult which launched screen is returning; each value is distinct,
 * so the when branches there never overlap.
 */
private const val REQUEST_SETTING = 1 // Request setting page
private const val REQUEST_PENDANT = 2 // Request change pendant
private const val REQUEST_MESSAGE = 3
private const val REQUEST_BACKGROUND = 4
/**
 * A result code, not a request code: whichever screen returns it, onActivityResult runs
 * checkUserLevelUp before dispatching on the request code.
 */
private const val RESULT_CHECK_USER_UPGRADE = 123

/**
 * Signature view show threshold
 */
private const val SHOW_SIGNATURE_THRESHOLD = 20

/**
 * MainActivity's "me" tab: the signed-in account's profile with its work tabs, and the way to
 * settings, messages, pendants and the background.
 */
class UserFragment : BaseFragment(R.layout.fragment_user) {

    /**
     * Scoped to the host activity, so any fragment of the same activity that asks through
     * activityViewModels gets this same instance; setUpTabs writes source into it.
     */
    private val profileViewModel: ProfileViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so it is cleared when this fragment is destroyed.
     */
    private val messageViewModel: MessageViewModel by viewModels()

    /**
     * Last profile received; null until the first emission, and that null state gates the pendant
     * click and tab setup. The background upload result also replaces it.
     */
    private var profile: PepperProfile? = null
    /**
     * Kept apart from profile because a pendant screen result updates it alone, without a profile
     * reload; it is sent to the pendant screen as an empty string when null.
     */
    private var pendantUrl: String? = null
    /**
     * Set by setUserBackground from the available rights; while false the background always falls
     * back to the blurred avatar.
     */
    private var unlockBackground = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All click handlers are set before loading starts; those that need profile data read the
        // cached fields at click time, not at setup.
        view.findViewById<AppCompatImageButton>(R.id.settingButton).setOnClickListener {
            startActivityForResult(Intent(requireContext(), PepperSettingsActivity::class.java), REQUEST_SETTING)
        }
        view.findViewById<AppCompatImageButton>(R.id.messageButton).setOnClickListener {
            startActivityForResult(MessageActivity.newIntent(requireContext(), MessagePageType.FAVORITE), REQUEST_MESSAGE)
        }
        view.findViewById<SimpleDraweeView>(R.id.background).setOnClickListener {
            val intent = Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(intent, "选择背景"), REQUEST_BACKGROUND)
        }
        // One listener serves both the avatar and the pendant frame; it is a no-op while profile
        // is still null.
        val openPendant = View.OnClickListener {
            val current = profile ?: return@OnClickListener
            startActivityForResult(
                PendantActivity.newIntent(requireContext(), current.account.avatar, pendantUrl ?: ""),
                REQUEST_PENDANT
            )
        }
        view.findViewById<SimpleDraweeView>(R.id.avatar).setOnClickListener(openPendant)
        view.findViewById<SimpleDraweeView>(R.id.pendantLayout).setOnClickListener(openPendant)
        // The level chips and follow containers use startActivity, not startActivityForResult, so
        // their return triggers no handling in onActivityResult.
        view.findViewById<Chip>(R.id.userLevelChip).setOnClickListener {
            startActivity(PrivilegeActivity.newIntent(requireContext(), USER_TYPE))
        }
        view.findViewById<Chip>(R.id.producerLevelChip).setOnClickListener {
            startActivity(PrivilegeActivity.newIntent(requireContext(), PRODUCER_TYPE))
        }
        view.findViewById<LinearLayout>(R.id.fanContainer).setOnClickListener {
            startActivity(FollowsActivity.newIntent(requireContext(), FriendStatus.FOLLOWER))
        }
        view.findViewById<LinearLayout>(R.id.followingContainer).setOnClickListener {
            startActivity(FollowsActivity.newIntent(requireContext(), FriendStatus.FOLLOWING))
        }
        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again on the next onViewCreated.
        loadProfile()
        setUpMessageNotificationDot()
    }

    private fun loadProfile() {
        // Null emissions are skipped, leaving the last drawn header in place.
        profileViewModel.getCurrentProfile(requireContext()).observe(viewLifecycleOwner) {
            it?.let { ex ->
                val firstLoad = profile == null
                profile = ex.pepperProfile
                setUpProfile(ex)
                // Runs after profile is assigned because setUserBackground reads profile for the
                // avatar and background URLs.
                setUserBackground()
                // Tabs are built once; later emissions only refresh the header and background, so
                // the page fragments are not recreated.
                if (firstLoad) setUpTabs()
            }
        }
    }

    /**
     * Header values come from two levels: the invitation code and heat from the wrapper,
     * everything else from its pepperProfile.
     */
    private fun setUpProfile(ex: PepperProfileEx) {
        val view = requireView()
        val pepperProfile = ex.pepperProfile
        view.findViewById<TextView>(R.id.userName).text = pepperProfile.account.name
        // A long signature is cut at the threshold; an empty one shows the placeholder.
        view.findViewById<TextView>(R.id.mottoText).text = when {
            pepperProfile.signature.isEmpty() -> getString(R.string.profile_me_signature_placeholder)
            // For example a 25-character signature shows its first 20 characters plus the
            // ellipsis; one of exactly 20 characters is shown whole.
            pepperProfile.signature.length > SHOW_SIGNATURE_THRESHOLD ->
                pepperProfile.signature.take(SHOW_SIGNATURE_THRESHOLD) + "…"
            else -> pepperProfile.signature
        }
        view.findViewById<TextView>(R.id.invitationCode).text = ex.invitationCode
        view.findViewById<TextView>(R.id.heatCountText).text = NumberUtils.getFormatHeatString(ex.accountHeat)
        view.findViewById<TextView>(R.id.fanCountText).text = pepperProfile.followerCount.toString()
        view.findViewById<TextView>(R.id.followingText).text = pepperProfile.followedCount.toString()
        view.findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(pepperProfile.account.avatar)
        // Stored so the pendant click passes the frame that is now shown.
        pendantUrl = pepperProfile.account.pendantUrl
        view.findViewById<SimpleDraweeView>(R.id.pendantLayout).setImageURI(pendantUrl)
        view.findViewById<Chip>(R.id.userLevelChip).apply {
            // GONE rather than INVISIBLE, so an empty level name leaves no gap in the layout.
            visibility = if (pepperProfile.levelName.isNotEmpty()) View.VISIBLE else View.GONE
            text = pepperProfile.levelName
        }
        view.findViewById<Chip>(R.id.producerLevelChip).apply {
            visibility = if (pepperProfile.producerLevelName.isNotEmpty()) View.VISIBLE else View.GONE
            text = pepperProfile.producerLevelName
        }
    }

    /**
     * Builds the pages in the order UPLOAD, COLLECTION, DOWNLOADS, pairing each with titles[0],
     * titles[1] and titles[2], so the title array needs at least three entries. source is set to
     * ME on the shared view model before the pages are created, and childFragmentManager makes the
     * pages children of this fragment.
     */
    private fun setUpTabs() {
        val current = profile ?: return
        profileViewModel.source = ProfileSource.ME
        val titles = resources.getStringArray(R.array.profile_others_tab_titles)
        val pagerAdapter = MainPagerAdapter(childFragmentManager)
        pagerAdapter.addFragment(ProfileFragment.newInstance(ProfilePagerType.UPLOAD, current), titles[0])
        pagerAdapter.addFragment(ProfileFragment.newInstance(ProfilePagerType.COLLECTION, current), titles[1])
        pagerAdapter.addFragment(ProfileFragment.newInstance(ProfilePagerType.DOWNLOADS, current), titles[2])
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    /**
     * Only SUCCESS results act; loading and error leave the current background. The unlock flag is
     * computed before the profile check, so it is updated even while profile is null.
     */
    private fun setUserBackground() {
        pointViewModel.getAvailableRights(requireContext()).observe(viewLifecycleOwner) {
            if (it.status == Status.SUCCESS) {
                // For example rights with types 1 and 4 unlock (4 >= 4); types 1 and 3, an empty
                // list or null data do not.
                unlockBackground = it.data?.any { item -> item.rightType >= 4 } ?: false
                val current = profile ?: return@observe
                // As on the profile screen: the own background unblurred, else the avatar blurred.
                if (unlockBackground && current.account.bgUrl.isNotEmpty()) {
                    setBackground(Uri.parse(current.account.bgUrl), false)
                } else {
                    setBackground(Uri.parse(current.account.avatar), true)
                }
            }
        }
    }

    /**
     * The blur is applied by a Fresco postprocessor on the decoded image, and passing null keeps
     * the image as is. Handing over the old controller lets Fresco reuse it when swapping images.
     */
    private fun setBackground(uri: Uri, isBlur: Boolean) {
        val background = requireView().findViewById<SimpleDraweeView>(R.id.background)
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setPostprocessor(if (isBlur) BlurPostProcessor(15, requireContext(), 1) else null)
            .build()
        background.controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(background.controller)
            .build()
    }

    /**
     * Only SUCCESS results change the dot. It shows when any message has read false; null data or
     * an all-read list hides it, and INVISIBLE keeps the dot's space in the layout.
     */
    private fun setUpMessageNotificationDot() {
        messageViewModel.getMessage(requireContext()).observe(viewLifecycleOwner) { result ->
            if (result.status == Status.SUCCESS) {
                val unread = result.data?.any { !it.read } ?: false
                requireView().findViewById<View>(R.id.notificationDot).visibility =
                    if (unread) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checked for every request code, before the switch below.
        if (resultCode == RESULT_CHECK_USER_UPGRADE) checkUserLevelUp()
        when (requestCode) {
            // Settings may have changed the name, signature or avatar.
            REQUEST_SETTING -> loadProfile()
            // Rechecks unread messages whatever the result code.
            REQUEST_MESSAGE -> setUpMessageNotificationDot()
            // Only RESULT_OK with an update_pendant extra changes the frame; the new URL is shown
            // directly, with no profile reload.
            REQUEST_PENDANT -> if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra("update_pendant")?.let {
                    pendantUrl = it
                    requireView().findViewById<SimpleDraweeView>(R.id.pendantLayout).setImageURI(it)
                }
            }
            // The picked Uri is uploaded through the view model; on success the returned profile
            // replaces the cached one and setUserBackground redraws from its bgUrl. Loading states
            // are ignored and errors show a toast.
            REQUEST_BACKGROUND -> if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { uri ->
                    profileViewModel.changeBackground(requireContext(), uri).observe(viewLifecycleOwner) {
                        when (it.status) {
                            Status.SUCCESS -> {
                                profile = it.data
                                setUserBackground()
                            }
                            Status.ERROR -> ToastUtils.show(requireContext(), it.msg)
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}
