/*
 * Runs a three-page onboarding flow in a ViewPager2, then submits the user's choices and moves on
 * to the player. The pager's page index drives everything: the skip arrow moves forward only when
 * the shared view model reports enough selections, the back key and the up arrow step back one
 * page, and page changes swap which controls and backgrounds are visible. On the last page the
 * confirm button starts a chain of LiveData requests, each started only from the previous one's
 * SUCCESS. The submitting flag is shared by the confirm handler and every error path, which set it
 * back to false so a later tap can retry. On final success the first cold-start work is handed to
 * the playback view model before PlayerActivity opens and this activity finishes.
 */
package com.syrino.ringtone.module.login.view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.login.viewmodel.UserPortraitViewModel
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ToastUtils

class UserPortraitActivity : AppCompatActivity(R.layout.activity_user_portrait) {

    companion object {
        /**
         * Carries no extras; the activity keeps no launch arguments and builds all of its state in
         * onCreate.
         */
        fun newIntent(context: Context): Intent =
            Intent(context, UserPortraitActivity::class.java)
    }

    private val userPortraitViewModel: UserPortraitViewModel by viewModels()
    /**
     * Built by InjectorUtils rather than by viewModels(), and lazily, so it is first created when
     * a cold-start result arrives and playback begins.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this@UserPortraitActivity)
    }
    private lateinit var pagerAdapter: UserPortraitFragStateAdapter
    /**
     * Loaded once in onCreate and aimed at the confirm button; each confirm tap ends and restarts
     * it, so the breathing effect plays from its beginning on every tap.
     */
    private lateinit var animator: Animator
    /**
     * Set when a submission chain starts and cleared on the error paths, so a second tap while
     * requests are running falls through without starting a parallel chain.
     */
    private var submitting = false

    override fun onBackPressed() {
        // At page 2 a back press shows page 1; only at page 0 does it reach the default handling
        // and leave the screen.
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        if (viewPager.currentItem > 0) {
            viewPager.currentItem = viewPager.currentItem - 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_dark_24dp)

        // Pages are indexed 0 to 2: page 0 is gated on preferenceListCount, page 1 on
        // portraitListCount, and page 2 holds the confirm button.
        pagerAdapter = UserPortraitFragStateAdapter(this@UserPortraitActivity)
        findViewById<ViewPager2>(R.id.viewPager).adapter = pagerAdapter

        findViewById<AppCompatImageView>(R.id.skip_next)
            .setOnClickListener {
                val viewPager = findViewById<ViewPager2>(R.id.viewPager)
                // Only pages 0 and 1 are handled; on page 2 the tap does nothing, and the arrow is
                // hidden there in any case.
                val currentPosition = viewPager.currentItem
                when (currentPosition) {
                    0 -> {
                        // Reads the current value once rather than observing; a null value does
                        // nothing at all. With 2 preferences the user gets a toast and stays, with
                        // 3 or more the pager moves to page 1.
                        val preferCountLiveData = userPortraitViewModel.preferenceListCount.value
                        preferCountLiveData?.let {
                            if (it >= 3) {
                                viewPager.currentItem = viewPager.currentItem + 1
                            } else Toast.makeText(this, "请至少选择3个偏好", Toast.LENGTH_SHORT).show()
                        }
                    }
                    1 -> {
                        val tagCountLiveData = userPortraitViewModel.portraitListCount.value
                        tagCountLiveData?.let {
                            // A single portrait tag is enough here, against three preferences on
                            // page 0.
                            if (it >= 1) viewPager.currentItem = viewPager.currentItem + 1
                            else Toast.makeText(this, "请至少选择1个标签", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        animator = AnimatorInflater.loadAnimator(this, R.animator.icon_breath)
        // The target must be set before the first tap calls start on the animator.
        animator.setTarget(findViewById<AppCompatImageButton>(R.id.confirm_button))

        findViewById<ViewPager2>(R.id.viewPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Each branch sets all five views, so the screen looks the same however the page
                // was reached, whether by swipe, arrow, back key or a submit failure jumping back.
                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> {
                            // Pages 0 and 1 move forward with the skip arrow, and the confirm
                            // button is GONE so it takes no room.
                            findViewById<AppCompatImageView>(R.id.skip_next).visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageButton>(R.id.confirm_button).visibility =
                                View.GONE
                            // The background views use INVISIBLE rather than GONE, so exactly one
                            // shows while the others keep their layout space.
                            findViewById<AppCompatImageView>(R.id.bg_prefer).visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_tag).visibility =
                                View.INVISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_profile).visibility =
                                View.INVISIBLE
                        }
                        1 -> {
                            findViewById<AppCompatImageView>(R.id.skip_next).visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageButton>(R.id.confirm_button).visibility =
                                View.GONE
                            findViewById<AppCompatImageView>(R.id.bg_prefer).visibility =
                                View.INVISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_tag).visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_profile).visibility =
                                View.INVISIBLE
                        }
                        2 -> {
                            // The last page swaps the skip arrow for the confirm button, the only
                            // way to submit.
                            findViewById<AppCompatImageView>(R.id.skip_next).visibility =
                                View.GONE
                            findViewById<AppCompatImageButton>(R.id.confirm_button).visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_prefer).visibility =
                                View.INVISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_tag).visibility =
                                View.INVISIBLE
                            findViewById<AppCompatImageView>(R.id.bg_profile).visibility =
                                View.VISIBLE
                        }
                    }

                    // The up arrow is hidden on page 0, where there is no earlier page for the
                    // home action to go back to.
                    val enable = position != 0
                    supportActionBar?.setDisplayHomeAsUpEnabled(enable)
                    // Fixme 这个地方, 既然已经设置了 supportActionbar 的displayHomeAsUpEnabled, 为什么这里要 invalidateOptionsMenu ?
                    invalidateOptionsMenu()

                    super.onPageSelected(position)
                }
            })

        // The pair's first value stands for enough preferences and its second for enough portrait
        // tags, as the else branch of the confirm handler shows. For example (true, false) fades
        // the button to 0.3, but only visually: taps are still handled and sent to the guidance
        // branch.
        userPortraitViewModel.ableToSubmit
            .observe(this@UserPortraitActivity) { pair ->
                findViewById<AppCompatImageButton>(R.id.confirm_button)
                    .animate()
                    .alpha(
                        if (pair.first && pair.second) 1.0f else 0.3f
                    )
                    .setDuration(100L)
                    .start()
            }

        findViewById<AppCompatImageButton>(R.id.confirm_button)
            .setOnClickListener {
                // Restart the breathing animation on the confirm button
                animator.end()
                animator.start()
                // Read at tap time rather than from the observer above, so the decision uses the
                // latest pair even if the fade animation is still running.
                val pair = userPortraitViewModel.ableToSubmit.value!!
                // With both values true and submitting already true, the tap ends in the else
                // branch, where no case of the when matches, so nothing happens.
                if (pair.first && pair.second && !submitting) {
                    // Submission is a strict chain: preference tags, then portrait tags, then
                    // nickname, then local account state and profile details, then cold-start
                    // works. Each step starts only from the previous step's SUCCESS, so an error
                    // stops the chain without undoing earlier saves. The portrait is marked
                    // submitted locally right after the nickname save, before the profile details
                    // are saved. Each accepted tap registers a chain of observers tied to this
                    // activity's lifecycle; taps are ignored while a chain runs.
                    submitting = true
                    // Returns a LiveData that is observed until a non-null profile arrives.
                    val currentProfile = userPortraitViewModel.getCurrentProfile(this)
                    currentProfile
                        .observe(this) {
                            if (it != null) {
                                // Removing this owner's observers right away means later updates
                                // to the profile cannot start a second chain.
                                currentProfile.removeObservers(this)
                                // A null pepperProfile skips every request and clears submitting
                                // through the run block, so the user can tap again.
                                it.pepperProfile?.let { pepperProfile ->
                                    userPortraitViewModel.savePreferenceTags(this)
                                        .observe(this,
                                            observerFinal(
                                                successCallback = {
                                                    userPortraitViewModel.savePortraitTags(this)
                                                        .observe(
                                                            this,
                                                            observerFinal(
                                                                successCallback = {
                                                                    userPortraitViewModel.saveProfileNickName(
                                                                        this, pepperProfile
                                                                    ).observe(
                                                                        this,
                                                                        observerFinal(
                                                                            successCallback = {
                                                                                AccountUtils.saveAccountPortraitState(
                                                                                    state = true,
                                                                                    context = this,
                                                                                )

                                                                                userPortraitViewModel.saveAccountAndProfileDetails(
                                                                                    this,
                                                                                    profile = pepperProfile
                                                                                ).observe(
                                                                                    this@UserPortraitActivity
                                                                                ) { profileResource ->
                                                                                    when (profileResource.status) {
                                                                                        // Only SUCCESS moves on to loading cold-start works;
                                                                                        // on ERROR the user stays on this page and sees why.
                                                                                        Status.SUCCESS -> {
                                                                                            // Reaching this point means the nickname save
                                                                                            // succeeded and the portrait state is already stored
                                                                                            // locally.
                                                                                            LogUtils.d("Success: ${profileResource.data}")
                                                                                            // Observed with this activity as owner, so the chain
                                                                                            // stops receiving results once the activity is
                                                                                            // destroyed, including after finish below.
                                                                                            userPortraitViewModel.getColdStartPepperWork(
                                                                                                this@UserPortraitActivity
                                                                                            ).observe(
                                                                                                this@UserPortraitActivity
                                                                                            ) { coldStartWorkResource ->
                                                                                                when (coldStartWorkResource.status) {
                                                                                                    Status.SUCCESS -> {
                                                                                                        // A SUCCESS with null data leaves the screen in
                                                                                                        // place and keeps submitting set.
                                                                                                        coldStartWorkResource.data?.let {
                                                                                                            // Each protobuf entry is converted before use; with
                                                                                                            // an empty list no playback starts, yet
                                                                                                            // PlayerActivity still opens.
                                                                                                            val coldStartWorks =
                                                                                                                it.pepperWorks.map { pepperWorkPb -> pepperWorkPb.toPepperWork() }
                                                                                                            // The first work starts playback with the whole list
                                                                                                            // as its queue.
                                                                                                            coldStartWorks.firstOrNull()?.let { firstWork ->
                                                                                                                playCtrlViewModel.playMedia(
                                                                                                                    firstWork,
                                                                                                                    coldStartWorks
                                                                                                                )
                                                                                                                // Set after playMedia and taken from the first work,
                                                                                                                // so it matches what is now playing.
                                                                                                                playCtrlViewModel.accountId = (
                                                                                                                    firstWork.accountId
                                                                                                                )
                                                                                                            }

                                                                                                            val intent =
                                                                                                                Intent(
                                                                                                                    this@UserPortraitActivity,
                                                                                                                    PlayerActivity::class.java
                                                                                                                )
                                                                                                            // The "coldStart" flag lets PlayerActivity tell this
                                                                                                            // launch apart from a normal one.
                                                                                                            intent.putExtra(
                                                                                                                "coldStart",
                                                                                                                true
                                                                                                            )
                                                                                                            startActivity(
                                                                                                                intent
                                                                                                            )
                                                                                                            // Finishing removes this screen from the back stack,
                                                                                                            // so going back from the player does not reopen the
                                                                                                            // onboarding.
                                                                                                            finish()
                                                                                                        }
                                                                                                    }
                                                                                                    Status.ERROR -> {
                                                                                                        // Clearing the flag lets the next confirm tap rerun
                                                                                                        // the whole chain from the preference tags onward.
                                                                                                        submitting = false
                                                                                                        ToastUtils.show(this@UserPortraitActivity, coldStartWorkResource.msg)
                                                                                                    }
                                                                                                    else -> {
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        Status.ERROR -> {
                                                                                            // Earlier saves stay in place on this error; a retry
                                                                                            // sends them again from the first step.
                                                                                            submitting = false
                                                                                            ToastUtils.show(this@UserPortraitActivity, profileResource.msg)
                                                                                        }
                                                                                        else -> {

                                                                                        }
                                                                                    }
                                                                                }
                                                                            },
                                                                            failureCallback = {
                                                                                val nickname =
                                                                                    findViewById<AppCompatEditText>(
                                                                                        R.id.nickname
                                                                                    )
                                                                                nickname.error =
                                                                                    this.getString(
                                                                                        R.string.error_name_empty
                                                                                    )
                                                                                ToastUtils.show(
                                                                                    this,
                                                                                    getString(R.string.error_name_empty)
                                                                                )
                                                                            }
                                                                        )
                                                                    )
                                                                },
                                                            )
                                                        )
                                                },
                                            )
                                        )
                                } ?: run { submitting = false }
                            }
                        }
                } else {
                    // Cases are checked in order, so with neither condition met the user is sent
                    // to page 0 first. Moving the pager also runs onPageSelected, which restores
                    // that page's controls.
                    when {
                        !pair.first -> {
                            findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
                            ToastUtils.show(
                                this,
                                this.getString(R.string.music_preference_not_enough)
                            )
                        }
                        !pair.second -> {
                            findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
                            ToastUtils.show(
                                this,
                                this.getString(R.string.user_portrait_not_enough)
                            )
                        }
                    }
                }
            }
    }

    /**
     * Builds an observer for one step of the submission chain. SUCCESS runs successCallback, ERROR
     * logs the message if present and then runs failureCallback, or shows the message without one,
     * and LOADING runs onGoingCallback, if any. The type parameter lets the same builder serve
     * steps whose Resource payloads differ.
     */
    private fun <T> observerFinal(
        successCallback: () -> Unit,
        onGoingCallback: (() -> Unit)? = null,
        failureCallback: (() -> Unit)? = null,
    ): Observer<Resource<T>> {
        // ERROR clears submitting before any callback, so every failed step leaves the confirm
        // button ready for a retry. Only the nickname step supplies a failureCallback, which marks
        // the nickname field; the tag steps fall back to a toast of the message.
        return Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    successCallback()
                }
                Status.ERROR -> {
                    submitting = false
                    it.msg?.let { msg ->
                        LogUtils.d(msg)
                    }
                    // When msg is null and no failureCallback is given, the toast is still shown
                    // with the null message.
                    failureCallback?.let { function -> function() } ?: ToastUtils.show(this, it.msg)
                }
                Status.LOADING -> {
                    // No step in the chain passes onGoingCallback, so LOADING results are
                    // currently ignored.
                    onGoingCallback?.let { function -> function() }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu is rebuilt each time invalidateOptionsMenu runs on a page change.
        menuInflater.inflate(R.menu.menu_user_portrait, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Defers to the default handling and makes no per-page changes to the menu.
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow steps back one page rather than closing the screen; it is hidden on
            // page 0, so the decrement normally starts from page 1 or 2.
            android.R.id.home -> {
                findViewById<ViewPager2>(R.id.viewPager).currentItem =
                    findViewById<ViewPager2>(R.id.viewPager).currentItem - 1
                // Returning true marks the home event handled, so the default up navigation does
                // not also run.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
