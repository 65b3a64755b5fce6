/*
 * Shows a user profile for an account id taken from the launching URI's query or from an intent
 * extra, and on the first resume decides whether it is the signed-in user's own profile or someone
 * else's. Either branch observes a profile LiveData, and each successful emission fills the header
 * texts, level chips, avatar and pendant, picks a background from the user's rights, and rebuilds
 * a three-page ViewPager of ProfileFragment pages. The own-profile branch also enables signature
 * editing, which is saved when the field loses focus, and shows an unread-message dot. The
 * other-user branch drives a follow button. The toolbar mirrors playback state, the header fades
 * as the app bar collapses, and the last selected music position goes back to the caller on back
 * press.
 */
package com.syrino.ringtone.module.profile.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.community.PepperFollow
import com.syrino.ringtone.module.common.base.BaseActivity
import com.syrino.ringtone.module.home.adapter.MainPagerAdapter
import com.syrino.ringtone.module.message.viewmodel.MessageViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.module.userlevel.view.PendantActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.NumberUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything that depends on the account is deferred from onCreate to the first onResume, and much
 * of it is rebuilt whenever the observed profile emits again.
 */
class ProfileActivity : BaseActivity(R.layout.activity_profile) {
    /**
     * -1 means no account was supplied, and in that case setUpView builds nothing.
     */
    private var accountId = -1L
    private var isEditingSignature = false
    /**
     * Replaced with a fresh adapter on every setUpTabs call.
     */
    private lateinit var pagerAdapter: MainPagerAdapter
    /**
     * The page restored on each resume, updated by the pager's page-change listener and UPLOAD
     * until a page is selected.
     */
    private var currentType: ProfilePagerType = ProfilePagerType.UPLOAD

    /**
     * Activity-scoped, and it carries selectedMusicPosition and the current ProfileSource.
     */
    private val profileViewModel: ProfileViewModel by lazy {
        ViewModelProvider(this).get(ProfileViewModel::class.java)
    }

    private val followViewModel: FollowViewModel by viewModels()

    private val messageViewModel: MessageViewModel by viewModels()

    /**
     * Created on first access, which happens in initToolbar during onCreate.
     */
    private val playCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this)
    }
    /**
     * Looked up in onCreate and only touched through safe calls.
     */
    private var notificationDot: TextView? = null

    /**
     * Assigned only when a profile result arrives. setUpTabs, setUserBackground and the signature
     * focus listener read it, so they must run after that assignment.
     */
    private lateinit var profile: PepperProfile

    /**
     * Makes setUpView run once, so its observers are not registered again on later resumes.
     */
    private var isFirstEnter = true
    /**
     * Null until a profile loads, and while null, taps on the avatar or pendant do nothing. A
     * pendant chosen in PendantActivity replaces it.
     */
    private var pendantUrl: String? = null

    /**
     * -1 means nothing selected; onBackPressed reports a result only for other values.
     */
    private var selectedPosition = -1
    /**
     * Once set true by setUserBackground, nothing in this class sets it back to false.
     */
    private var unlockbackground = false
    /**
     * Each view is found on first use, so no view property may be read before the layout is in
     * place.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }
    private val viewPager by lazy { findViewById<ViewPager>(R.id.viewPager) }
    private val mottoText by lazy { findViewById<AppCompatEditText>(R.id.mottoText) }
    private val invitationCode by lazy { findViewById<TextView>(R.id.invitationCode) }
    private val followButton by lazy { findViewById<ConstraintLayout>(R.id.followButton) }
    private val avatar by lazy { findViewById<SimpleDraweeView>(R.id.avatar) }
    private val pendantLayout by lazy { findViewById<SimpleDraweeView>(R.id.pendantLayout) }
    private val userLevelChip by lazy { findViewById<Chip>(R.id.userLevelChip) }
    private val producerLevelChip by lazy { findViewById<Chip>(R.id.producerLevelChip) }
    private val fanContainer by lazy { findViewById<LinearLayout>(R.id.fanContainer) }
    private val followingContainer by lazy { findViewById<LinearLayout>(R.id.followingContainer) }
    private val userName by lazy { findViewById<TextView>(R.id.userName) }
    private val heatText by lazy { findViewById<TextView>(R.id.heatText) }
    private val heatCountText by lazy { findViewById<TextView>(R.id.heatCountText) }
    private val fanCountText by lazy { findViewById<TextView>(R.id.fanCountText) }
    private val followingText by lazy { findViewById<TextView>(R.id.followingText) }
    private val back by lazy { findViewById<AppCompatImageButton>(R.id.back) }
    private val playState by lazy { findViewById<LottieAnimationView>(R.id.playState) }
    private val player by lazy { findViewById<AppCompatImageButton>(R.id.player) }
    private val appbarLayout by lazy { findViewById<AppBarLayout>(R.id.appbarLayout) }
    private val collapsingToolbarLayout by lazy { findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout) }
    private val infoContainer by lazy { findViewById<LinearLayout>(R.id.infoContainer) }
    private val background by lazy { findViewById<SimpleDraweeView>(R.id.background) }

    companion object {
        /**
         * Builds the explicit intent and stores the id under the key that onCreate reads back.
         */
        fun newIntent(context: Context, accountId: Long): Intent {
            val intent = ProfileActivity.newIntent(context)
            intent.putExtra("activity_profile_account_id", accountId)
            return intent
        }

        private fun newIntent(context: Context): Intent {
            return Intent(context, ProfileActivity::class.java)
        }
    }

    /**
     * The toolbar is wired before the account id is resolved, so playback state shows even when
     * the screen finishes early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        notificationDot = findViewById(R.id.notificationDot)

        intent?.action
        val dataString = intent?.data
        // An "accountId" query parameter on the launching URI takes precedence over the extra. A
        // non-numeric value closes the screen.
        accountId = if (dataString?.getQueryParameter("accountId") != null) {
            // For example "?accountId=42" gives 42, while "?accountId=abc" parses to null,
            // finishes the activity and returns before the position observer is registered.
            dataString.getQueryParameter("accountId")!!.toLongOrNull() ?: run {
                finish()
                return
            }
        } else {
            // Without the extra this yields -1, and the screen stays empty.
            this.intent.getLongExtra("activity_profile_account_id", -1)
        }

        // Keeps selectedPosition current so onBackPressed can hand it back.
        profileViewModel.selectedMusicPosition.observe(this, { selectedPosition = it })
    }

    /**
     * Gives the negative app-bar offset at which the tabs sit just under the toolbar. For example,
     * a 168px toolbar plus 24dp (72px at 3x density) minus a tab top of 600px gives -360.
     */
    private fun getTotalTabLayoutOffset(): Int {
        return toolbar.height + PxUtils.dip2px(this, 24F) - tabLayout.top
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreate, so accountId is already resolved here; later resumes only
        // restore the page.
        if (isFirstEnter) {
            setUpView()
            isFirstEnter = false
        }

        // Runs on the main thread in the view model's scope after 100ms. If the pager has no
        // adapter yet, ViewPager ignores setCurrentItem and the page is not restored.
        profileViewModel.viewModelScope.launch(Dispatchers.Main) {
            delay(100)
            viewPager.setCurrentItem(currentType.index, false)
        }
        // If the signature field had focus, clearing it fires the focus listener, which saves an
        // edited signature.
        mottoText.clearFocus()

    }

    private fun setUpView() {
        // Owner and visitor are told apart by comparing with the signed-in account id.
        if (accountId != -1L) {
            if (accountId == AccountUtils.getCurrentAccountId(this)) {
                setUpViewFromSource(ProfileSource.ME)
            }
            // Если текущий пользователь заходит в профиль другого пользователя
            else {
                // Setup view for others
                setUpViewFromSource(ProfileSource.OTHERS)
            }
        }
    }

    /**
     * Set up all UIs except content according to source of enter.
     * @param source view的来源，自己的主页或他人的主页
     */
    private fun setUpViewFromSource(source: ProfileSource = ProfileSource.OTHERS) {
        setUpUserProfile(source)
    }

    /**
     * 设置所有与用户有关的ui
     */
    private fun setUpUserProfile(source: ProfileSource) {
        // underline the invitation code; clicking copies it without its 3-char prefix
        invitationCode.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        // Copies the text from index 3 on, so "XYZ1234" copies "1234". The text must have at least
        // three characters or subSequence throws.
        invitationCode.setOnClickListener {
            StringUtils.copyToClipBoard(
                this,
                invitationCode.text.subSequence(3, invitationCode.text.length).toString(),
                "invitation"
            )
        }

        when (source) {
            ProfileSource.ME -> {
                followButton.visibility = View.GONE
                setUpMyProfile()
            }
            ProfileSource.OTHERS -> {
                followButton.visibility = View.VISIBLE
                setUpOtherProfile()
            }
            else -> {
            }
        }
    }

    /**
     * The observer re-runs on every emission. Each run resets texts and images, re-adds the
     * signature and pager listeners, builds a new pager adapter and registers another message
     * observer.
     */
    private fun setUpMyProfile() {
        mottoText.isEnabled = true

        profileViewModel.getCurrentProfile(this).observe(this) {
            it?.let {
                // Must come before setUserBackground and setUpTabs, which read profile.
                profile = it.pepperProfile
                setUpProfileText(it)
                setUserBackground()
                // An empty signature shows the owner's prompt in place of text.
                if (it.pepperProfile.signature.length == 0) {
                    mottoText.setHint(R.string.profile_me_signature_placeholder)
                }
                avatar.setImageURI(it.pepperProfile.account.avatar)
                pendantUrl = it.pepperProfile.account.pendantUrl
                pendantLayout.setImageURI(pendantUrl)
                // The pendant and the avatar both open PendantActivity with request code 123,
                // passing the pendantUrl current at tap time. onActivityResult handles the reply.
                pendantLayout.setOnClickListener { _ ->
                    pendantUrl?.let { it1 ->
                        startActivityForResult(
                            PendantActivity.newIntent(this, it.pepperProfile.account.avatar, it1),
                            123
                        )
                    }

                }
                avatar.setOnClickListener { _ ->
                    pendantUrl?.let { it1 ->
                        startActivityForResult(
                            PendantActivity.newIntent(this, it.pepperProfile.account.avatar, it1),
                            123
                        )
                    }

                }

                // A chip is only ever made visible here, so an empty level name leaves its
                // visibility as it was.
                if (it.pepperProfile.levelName.isNotEmpty()) {
                    userLevelChip.visibility = View.VISIBLE
                    userLevelChip.text = it.pepperProfile.levelName
                }

                if (it.pepperProfile.producerLevelName.isNotEmpty()) {
                    producerLevelChip.visibility = View.VISIBLE
                    producerLevelChip.text = it.pepperProfile.producerLevelName
                }

                setUpSignatureEdit()
                setUpTabs(ProfileSource.ME)
                setUpMessageNotificationDot()
            }
        }

        // These listeners do not depend on profile data, so they are set before any result
        // arrives.
        fanContainer.setOnClickListener {
            startActivity(
                FollowsActivity.newIntent(this, FriendStatus.FOLLOWER)
            )
        }

        followingContainer.setOnClickListener {
            startActivity(
                FollowsActivity.newIntent(this, FriendStatus.FOLLOWING)
            )
        }
    }

    private fun setUpOtherProfile() {
        mottoText.isEnabled = false

         // Only SUCCESS and ERROR are handled, and other statuses such as loading change nothing.
         profileViewModel.getProfileByAccountId(this, accountId)
            .observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        (it.data as PepperProfileEx).let { ex ->

                            if (ex.pepperProfile.levelName.isNotEmpty()) {
                                userLevelChip.visibility = View.VISIBLE
                                userLevelChip.text = ex.pepperProfile.levelName
                            }

                            if (ex.pepperProfile.producerLevelName.isNotEmpty()) {
                                producerLevelChip.visibility = View.VISIBLE
                                producerLevelChip.text = ex.pepperProfile.producerLevelName
                            }

                            // Assigned before setUserBackground and setUpTabs, which read it.
                            profile = ex.pepperProfile
                            setUpProfileText(ex)
                            setUserBackground()
                            pendantUrl = ex.pepperProfile.account.pendantUrl
                            pendantLayout.setImageURI(pendantUrl)
                            avatar.setImageURI(ex.pepperProfile.account.avatar)
                            // Unlike the owner's branch, this sets a read-only placeholder hint
                            // because the field is disabled above.
                            if (ex.pepperProfile.signature.length == 0) {
                                mottoText.setHint(R.string.profile_others_signature_placeholder)
                            }

                            setUpTabs(ProfileSource.OTHERS)
                        }
                    }

                    Status.ERROR -> {
                        ToastUtils.show(this, it.msg)
                    }
                    else -> {}
                }
            }

        // Each tap starts a new follow request and observation. A success with unfollowed=false
        // draws the button as followed, and unfollowed=true draws it as not followed.
        followButton.setOnClickListener {
            LogUtils.d("FOLLOW clicked")
            followViewModel.follow(this, accountId).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        (it.data as PepperFollow).let { follow ->
                            LogUtils.d("FOLLOW before update ${follow.unfollowed}")
                            FollowViewModel.updateFollowView(followButton, this, !follow.unfollowed)
                        }
                    }
                    Status.ERROR -> {
                        ToastUtils.show(this, R.string.follow_failed)
                    }
                    else -> {}
                }
            }
        }

        // Sets the initial follow state; results other than SUCCESS leave the button as drawn.
        followViewModel.isFollowed(this, accountId).observe(this) {
            if (it.status == Status.SUCCESS) {
                (it.data as Boolean).let { status ->
                    FollowViewModel.updateFollowView(followButton, this, status)
                }
            }
        }
    }

    /**
     * On blur the signature is saved only when the text differs from profile.signature. The save
     * LiveData is observed with an empty observer, so its result is not used.
     */
    internal fun setUpSignatureEdit() {
        mottoText.setOnFocusChangeListener { _, hasFocus ->
            isEditingSignature = hasFocus
            if (!hasFocus && mottoText.text.toString() != profile.signature)
                profileViewModel.saveProfileSignature(this, profile, mottoText.text.toString()).observe(this) {}
        }
        // Another watcher is added on each call, because this method runs on every profile
        // emission.
        mottoText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Caps the signature at 150 characters and 4 lines. Pasting 160 characters keeps the
            // first 150, and going past 4 lines drops the last character. Each setText fires this
            // callback again, so trimming repeats until the text fits.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (s.length > 150) mottoText.setText(s.subSequence(0, 150))
                    if (mottoText.lineCount > 4) mottoText.setText(
                        s.subSequence(
                            0,
                            s.length - 1
                        )
                    )
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 123 is the request code the pendant and avatar clicks use. Only a successful result
        // with data counts, and a missing "update_pendant" extra leaves the pendant unchanged.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {

            val pendantUrl = data.getStringExtra("update_pendant")
            pendantUrl?.let {
                this.pendantUrl = it
                pendantLayout.setImageURI(this.pendantUrl, this)
            }
        }
    }

    /**
     * Each emission hides the dot first and shows it again if any message is unread. A loading or
     * empty result therefore leaves it hidden, and an error also shows a toast.
     */
    internal fun setUpMessageNotificationDot() {
         messageViewModel.getMessage(this)
            .observe(this) { result ->
                notificationDot?.visibility = View.INVISIBLE
                when (result.status) {
                    Status.SUCCESS -> {
                        result.data?.let { messages ->
                            messages.forEach {
                                if (!it.read) {
                                    notificationDot?.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    Status.ERROR -> {
                        ToastUtils.show(this, result.msg)
                    }
                    else -> {}
                }
            }
    }

    /**
     * heatText shows the raw heat number, while heatCountText shows the form produced by
     * NumberUtils.
     */
    internal fun setUpProfileText(pepperProfileEx: PepperProfileEx) {
        mottoText.setText(pepperProfileEx.pepperProfile.signature)
        userName.text = pepperProfileEx.pepperProfile.account.name
        invitationCode.text = pepperProfileEx.invitationCode
        heatText.text = pepperProfileEx.accountHeat.toString()
        heatCountText.text = NumberUtils.getFormatHeatString(pepperProfileEx.accountHeat)
        fanCountText.text = pepperProfileEx.pepperProfile.followerCount.toString()
        followingText.text = pepperProfileEx.pepperProfile.followedCount.toString()
    }

    /**
     * Records the source in the view model and then builds one page per title. Indices 0, 1 and 2
     * map to UPLOAD, COLLECTION and DOWNLOADS, and any further title falls into the last branch.
     * Every page receives the current profile, so profile must already be set.
     */
    internal fun setUpTabs(source: ProfileSource) {

        profileViewModel.source = source

        val titles: Array<String> = when (source) {
            ProfileSource.ME ->
                this.resources.getStringArray(R.array.profile_others_tab_titles)

            ProfileSource.OTHERS -> {
                this.resources.getStringArray(R.array.profile_others_tab_titles)
            }
        }

        // A new adapter on supportFragmentManager is created on every call, and the pager's
        // earlier page-change listeners stay attached.
        pagerAdapter = MainPagerAdapter(supportFragmentManager)
        viewPager.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // fromInt may return null for an unknown index, and UPLOAD is used then.
                override fun onPageSelected(position: Int) {
                    currentType = ProfilePagerType.fromInt(position)
                        ?: ProfilePagerType.UPLOAD
                    LogUtils.d("Current Type: $currentType")
                }
            })
        }
        for ((index, title) in titles.withIndex()) {
            val fragment: ProfileFragment = when (index) {

                0 ->
                    ProfileFragment.newInstance(ProfilePagerType.UPLOAD,profile)

                1 ->
                    ProfileFragment.newInstance(ProfilePagerType.COLLECTION,profile)

                2 ->
                    ProfileFragment.newInstance(ProfilePagerType.DOWNLOADS,profile)

                else -> {
                    ToastUtils.show(this, "This should never happen!")
                    ProfileFragment.newInstance(ProfilePagerType.DOWNLOADS,profile)
                }
            }
            pagerAdapter.addFragment(fragment, title)
        }

        // The adapter is attached only after all pages are added, and the tabs then take their
        // labels from its titles.
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)


    }

    private fun initToolbar() {
        back.setOnClickListener {
            onBackPressed()
        }

        //Play状态
        playState.setAnimation("playing.json")
        playState.repeatCount = LottieDrawable.INFINITE

        playCtrlViewModel.playItemEvent.observe(this) {
            // true plays the animation and false pauses it, keeping the frame where it stopped.
            if (it.peekContent()) {
                playState.playAnimation()
            } else {
                playState.pauseAnimation()
            }
        }

        player.setOnClickListener {
            val nowPlayingMetadata = playCtrlViewModel.nowPlayingMetadata.value
            // PlayerActivity opens only when metadata exists and its title is not "Previewing";
            // otherwise a hint toast shows.
            if (nowPlayingMetadata != null && nowPlayingMetadata.title != "Previewing") {
                val intent = Intent(this, PlayerActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this, resources.getString(R.string.player_select_music_hint), Toast.LENGTH_SHORT).show()
            }
        }

        appbarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // The offset runs from 0 when expanded to negative values when collapsed. At
                // exactly the tab offset the scrim is removed; otherwise the info area fades, so
                // with a total of -360 an offset of -180 gives alpha 0.5 and 0 gives alpha 1.
                if (verticalOffset == getTotalTabLayoutOffset()) {
                    collapsingToolbarLayout.contentScrim = null
                } else if (verticalOffset != 0) {
                    infoContainer.alpha = 1 -
                            verticalOffset.toFloat() / getTotalTabLayoutOffset()

                } else {
                    infoContainer.alpha = 1 -
                            verticalOffset.toFloat() / getTotalTabLayoutOffset()
                }
            }
        })

    }

    /**
     * Any right with rightType 4 or more unlocks a custom background, and return@run stops the
     * scan at the first match. The chosen image then depends on profile, which must already be
     * assigned.
     */
    internal fun setUserBackground() {
        pointViewModel.getAvailableRights(this).observe(this){
            when(it.status) {
                Status.ERROR -> {
                    Toast.makeText(this, it.msg, Toast.LENGTH_SHORT).show()
                }
                Status.SUCCESS -> {
                    it.data?.run {
                        forEach { item ->
                            if (item.rightType >= 4) {
                                unlockbackground = true
                                return@run
                            }
                        }
                    }

                    // An unlocked account with a non-empty bgUrl gets it unblurred; otherwise the
                    // avatar is shown blurred.
                    if(unlockbackground && profile.account.bgUrl.isNotEmpty()) {
                        val uri = Uri.parse(profile.account.bgUrl)
                        setBlurBackground(uri, false)
                    } else {
                        val uri = Uri.parse(profile.account.avatar)
                        setBlurBackground(uri)
                    }

                }
                else -> {}
            }
        }
    }

    private fun setBlurBackground(uri: Uri, isBlur: Boolean = true) {
        // Fresco's BlurPostProcessor with radius 15 and a single iteration, used only when isBlur
        // is true.
        val backgroundPostProcessor = BlurPostProcessor(15, this, 1)

        val request = ImageRequestBuilder.newBuilderWithSource(
            uri
        )
            // Initialize and set the postprocessor
            .setPostprocessor (
                if (isBlur) {
                    backgroundPostProcessor
                } else {
                    null
                }
            )
            .build()

        // Passing the old controller lets Fresco reuse it for the new request rather than starting
        // from a fresh one.
        val controller =
            Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(background.controller)
                .build()
        background.controller = controller

    }

    override fun onBackPressed() {
        // Result code 2 carries the selected position; with nothing selected the result is left as
        // is.
        if (selectedPosition != -1) {
            setResult(2, Intent().putExtra("selectedPosition", selectedPosition))
        }
        super.onBackPressed()
    }
}
