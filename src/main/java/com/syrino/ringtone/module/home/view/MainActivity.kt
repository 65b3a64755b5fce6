/*
 * Hosts the app's three bottom-navigation tabs and runs the chores that happen at launch. onCreate
 * either builds the three fragments or recovers them from the FragmentManager. switchFragment then
 * hides the tab at previousPosition and shows or adds the chosen one, so previousPosition is the
 * state shared by tab selection, restore and onSaveInstanceState. Launch also starts a daily
 * check-in, a launch log and a download-balance fetch; each is observed as LiveData and its result
 * is written to shared preferences. A view intent passed to handleIntent looks up a work by id,
 * queues or plays it through playCtrlViewModel and opens the player.
 */
package com.syrino.ringtone.module.home.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.module.common.base.BaseActivity
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.view.DiscoveryFragment
import com.syrino.ringtone.module.discovery.viewmodel.PlayMode
import com.syrino.ringtone.module.enjoy.EnjoyFragment
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.player.viewmodel.PlayerViewModel
import com.syrino.ringtone.module.profile.view.UserFragment
import com.syrino.ringtone.module.userlevel.view.PointTaskActivity
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.DateUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : BaseActivity(R.layout.activity_main) {
    private lateinit var dialog: AlertDialog
    /**
     * Index into both fragments and fragmentTags; it is saved under "previous_position" so that
     * after recreation the same tab is shown and the right one is hidden on the next switch.
     */
    private var previousPosition: Int = 0//记录上次显示的界面
    /**
     * Created on first access, which is the observe call in onCreate.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this)
    }
    private val playerViewModel: PlayerViewModel by viewModels()
    /**
     * Order is fixed: 0 discovery, 1 enjoy, 2 user, matching fragmentTags and the indexes the
     * navigation listener passes to switchFragment.
     */
    private val fragments: MutableList<Fragment> = mutableListOf()
    /**
     * Tags given when a fragment is added, so a recreated activity can find the fragments the
     * FragmentManager restored.
     */
    private val fragmentTags = listOf("discoverFragment", "enjoyFragment", "userFragment")
    private var backFromPublish = false
    /**
     * Assigned in onCreate before it is observed; onDestroy removes this same instance.
     */
    private lateinit var playModeObserver: Observer<PlayMode>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The extra is true when the activity is launched through newClearStackIntent with
        // backFromPublish set, and only then is the level-up check run.
        intent?.let {
            backFromPublish = it.getBooleanExtra(BACK_FROM_PUBLISH, false)
            if (backFromPublish)
                checkUserLevelUp()
        }
        val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // A null tint list makes the menu icons draw in their own colours instead of the view's
        // default tint.
        navView.itemIconTintList = null
        playModeObserver = Observer<PlayMode> {
            LogUtils.d("当前播放模式：${it.mode}")
        }

        // LiveData throws IllegalArgumentException when an observer is already attached with
        // another owner; catching it lets onCreate go on with only a log line.
        try {
            playCtrlViewModel.currentMode.observe(this, playModeObserver)
        } catch (e: IllegalArgumentException) {
            LogUtils.d("Repeat Observer: " + e.message)
        }
        // Starts network work whose results arrive later through observers, so it does not hold up
        // the fragment setup below.
        checkDailyCheckIn()
        // Returning true selects the tapped item; returning false leaves the current selection in
        // place.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.discoveryFragment -> {
                    switchFragment(0)
                }
                R.id.enjoyFragment -> {
                    switchFragment(1)
                }
                R.id.userFragment -> {
                    // Switches only when requireLogin returns false. Otherwise the listener
                    // returns false so the tab is not selected.
                    if (AccountUtils.requireLogin(this))
                        return@setOnNavigationItemSelectedListener false
                    switchFragment(2)

                }
                else -> return@setOnNavigationItemSelectedListener false
            }
            true
        }

        // On a fresh start new fragments are built. On recreation the FragmentManager has already
        // re-attached the added fragments, so they are reused by tag to avoid adding a second
        // copy. A tab never opened before has no tag yet, so it gets a new instance that is added
        // on first use.
        if (savedInstanceState == null) {
            previousPosition = 0
            fragments.clear()
            buildFragmentList()
        } else {
            previousPosition = savedInstanceState.getInt("previous_position")
            fragments.clear()
            val discoveryFragment =
                supportFragmentManager.findFragmentByTag(fragmentTags[0])
            val enjoyFragment =
                supportFragmentManager.findFragmentByTag(fragmentTags[1])
            val userFragment = supportFragmentManager.findFragmentByTag(fragmentTags[2])
            fragments.add(discoveryFragment ?: DiscoveryFragment())
            fragments.add(enjoyFragment ?: EnjoyFragment())
            fragments.add(userFragment ?: UserFragment())
        }

        // Shows only the remembered tab; the other restored fragments are left as the
        // FragmentManager restored them.
        setDefaultFragment(previousPosition)
        //显示隐私声明
        val appInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        val channel = appInfo.metaData.getString("MARKET_CHANNEL")
        // The dialog appears only for one channel value, and only until the user accepts, which
        // stores privacy_policy_read as true.
        if (channel == "tencent") {
            SharedPrefsUtils.getBoolean("privacy_policy_read", false, this)
                .let { read ->
                    if (!read) {
                        showPrivacyPolicy()
                    }
                }
        }
    }

    /**
     * Adds the fragment with its tag on first use so a later restore can find it; if it is already
     * added it is just shown. Nothing is hidden here.
     */
    private fun setDefaultFragment(index: Int) {
        val fragment = fragments[index]
        val transaction = supportFragmentManager.beginTransaction()
        if (!fragment.isAdded) {
            transaction.add(
                R.id.fragment, fragments[index],
                fragmentTags[index]
            )
                .commit()
        } else {
            transaction.show(fragment).commit()
        }
    }

    /**
     * Both steps go into one transaction. For example, on tab 0 the first tap on enjoy hides
     * fragments[0] and adds fragments[1] as "enjoyFragment", setting previousPosition to 1. Going
     * back to 0 hides fragments[1] and shows fragments[0], which is already added.
     */
    private fun switchFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        val oldFragment = fragments[previousPosition]
        val newFragment = fragments[index]
        if (!newFragment.isAdded) {
            transaction.hide(oldFragment).add(
                R.id.fragment, newFragment,
                fragmentTags[index]
            )
                .commit()
        } else {
            transaction.hide(oldFragment).show(newFragment).commit()
        }
        previousPosition = index
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate when savedInstanceState is not null.
        outState.putInt("previous_position", previousPosition)
    }

    /**
     * Builds the list in the same order as fragmentTags.
     */
    private fun buildFragmentList() {
        val discoveryFragment = DiscoveryFragment()
        val enjoyFragment = EnjoyFragment()
        val userFragment = UserFragment()
        fragments.add(discoveryFragment)
        fragments.add(enjoyFragment)
        fragments.add(userFragment)
    }

    companion object {
        /**
         * Intent extra key read in onCreate.
         */
        private val BACK_FROM_PUBLISH = "publish"
        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }

        /**
         * Clears the existing task so this activity starts alone, carrying the flag that onCreate
         * uses to decide on the level-up check.
         */
        fun newClearStackIntent(context: Context, backFromPublish: Boolean = false): Intent {
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(BACK_FROM_PUBLISH, backFromPublish)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Accepting stores privacy_policy_read, so the dialog is not shown again. Declining ends the
     * process through System.exit. Closing it any other way stores nothing, so it returns on the
     * next launch.
     */
    private fun showPrivacyPolicy() {
        val clickListener =
            DialogInterface.OnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        SharedPrefsUtils.putBoolean(
                            "privacy_policy_read",
                            true,
                            this
                        )
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        System.exit(-1)
                    }
                }
            }
        // Shows the policy page bundled in the app's assets.
        val webView = WebView(this)
        webView.loadUrl("file:///android_asset/privacy_policy.html")
        val spanTitle =
            SpannableStringBuilder(getString(R.string.dialog_privacy_policy_title))
        // The span covers the whole title, from 0 to its length.
        spanTitle.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextBlack87)),
            0,
            getString(R.string.dialog_privacy_policy_title).length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        val dialogPrivacy =
            AlertDialog.Builder(this).setTitle(spanTitle).setView(webView).setNegativeButton(
                R.string.dialog_privacy_policy_decline,
                clickListener
            )
                .setPositiveButton(R.string.dialog_privacy_policy_accept, clickListener).create()
        dialogPrivacy.show()

        // The buttons are looked up after show(), because an AlertDialog creates its buttons only
        // when it is shown.
        val btnNegative = dialogPrivacy.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNegative.setTextColor(ContextCompat.getColor(this, R.color.colorTextBlack87))
        val negButton = dialogPrivacy.getButton(DialogInterface.BUTTON_NEGATIVE)
        negButton.textSize = 14f
        val posButton = dialogPrivacy.getButton(DialogInterface.BUTTON_POSITIVE)
        posButton.textSize = 14f

        // Sets the dialog height to 80% of the screen; for example, a 2000 px tall screen gives
        // 1600 px.
        val d = windowManager.defaultDisplay; // 获取屏幕高度用
        val p = dialogPrivacy.window?.attributes; // 获取对话框当前的参数值
        val point = Point()
        p?.let {
            d.getSize(point)
            p.height = (point.y * 0.8).toInt(); // 高度设置为屏幕的0.8
            dialogPrivacy.window?.attributes = p; //设置生效
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A reused instance receives its new intent here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Acts only on ACTION_VIEW intents that carry data. The workId query value is parsed to a
     * Long: "workId=42" gives 42, while "workId=abc" prints a stack trace and leaves -1, so
     * nothing is loaded.
     */
    private fun handleIntent(intent: Intent) {
        intent.let {
            if (it.action == Intent.ACTION_VIEW) {
                val data = it.data
                data?.let {
                    var id = -1L
                    data.getQueryParameter("workId")?.let {
                        try {
                            id = java.lang.Long.parseLong(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    LogUtils.d("MainActivity Intent: ${intent.action} ${data.getQueryParameter("workId")}")
                    if (id != -1L) {
                        // Only SUCCESS is acted on; loading and error results are ignored.
                        playerViewModel.findPepperWorkByPepperWorkId(id)
                            .observe(this, Observer {
                                when (it.status) {
                                    Status.SUCCESS -> {
                                        val pepperWork = it.data!!.pepperWork.toPepperWork()
                                        //闹铃镜检测是否已在播放列表中，如果存在，播放，否则添加到播放列表并且播放
                                        var isInPlaylist = false
                                        // Checks whether the fetched work is already queued by
                                        // comparing workId.
                                        playCtrlViewModel.playlist.forEach {
                                            if (it.workId == pepperWork.workId)
                                                isInPlaylist = true
                                        }
                                        // A new work is inserted with the MUSIC_PAGE channel; a
                                        // queued one is played within the current playlist.
                                        // accountId is set in both cases.
                                        if (!isInPlaylist) {
                                            playCtrlViewModel.insertMedia(
                                                pepperWork,
                                                Channel.MUSIC_PAGE
                                            )
                                            playCtrlViewModel.accountId = pepperWork.accountId!!
                                        } else {
                                            val playlist = playCtrlViewModel.playlist
                                            playCtrlViewModel.playMedia(pepperWork, playlist)
                                            playCtrlViewModel.accountId = pepperWork.accountId!!
                                        }
                                        // Opens the player and finishes this activity.
                                        startActivity(Intent(this, PlayerActivity::class.java))
                                        finish()
                                    }
                                    else -> {}
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Checks in only when the stored date is not today or the stored account is not the current
     * one. For example, with today's date stored for account 7 and account 7 signed in, it is
     * skipped; after switching to account 8 it runs again.
     */
    private fun checkDailyCheckIn() {
        val appContext = this
        val accountId = SharedPrefsUtils.getLong("daily_account_id", -1, appContext)
        val currentAccountId = AccountUtils.getCurrentAccountId(appContext)
        val checkInDate = SharedPrefsUtils.getString("daily_check_in_date", null, appContext)
        val currentDateString = DateUtils.getCurrentDateString()

        if (checkInDate != currentDateString || currentAccountId != accountId) {
            pointViewModel.dailyCheckIn(appContext)
                .observe(this, Observer { resource ->
                    when (resource.status) {
                        Status.SUCCESS -> {
                            // Shows the check-in popup and passes the returned level detail to the
                            // level-up check.
                            showCheckInDialog()
                            resource.data?.let { checkLevelUpByUserLevelDetail(it) }
                            SharedPrefsUtils.putLong(
                                "daily_account_id",
                                currentAccountId,
                                this
                            )
                            SharedPrefsUtils.putString(
                                "daily_check_in_date",
                                currentDateString,
                                this
                            )
                        }
                        // An error also records the date and account, so a failed check-in is not
                        // retried that day for that account. Other statuses write nothing.
                        Status.ERROR -> {
                            SharedPrefsUtils.putLong(
                                "daily_account_id",
                                currentAccountId,
                                this
                            )
                            SharedPrefsUtils.putString(
                                "daily_check_in_date",
                                currentDateString,
                                this
                            )
                        }
                        else -> {}
                    }
                })
        }
        //后台埋点
        BackendLogUtils.log(appContext, Action.LAUNCH_APP, Channel.DISCOVER)
            .observe(this, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        // The first element of the returned pair is cast to String and stored
                        // under "uuid".
                        it.data?.let { resPairData ->
                            resPairData.first?.let { uuid ->
                                SharedPrefsUtils.putString(
                                    "uuid",
                                    uuid as String,
                                    this
                                )
                            }
                        }
                    }
                    else -> {}
                }
            })
        var currentDownloadBalance =
            SharedPrefsUtils.getInt("download_balance", -1, appContext)
        // -1 means no balance has been stored yet. Once any value has been stored, including 0,
        // this fetch is skipped.
        if (currentDownloadBalance == -1) {
            pointViewModel.getUserLevelDetail(appContext)
                .observe(this, Observer { resource ->
                    when (resource.status) {
                        Status.SUCCESS -> {
                            resource.data?.let {
                                updateLocalDownloadBalance(it)
                            }
                        }
                        else -> {}
                    }
                })
        }
    }

    /**
     * Assigns the dialog field that closeCheckInDialog dismisses; the task button opens
     * PointTaskActivity with 0 and then closes the popup.
     */
    private fun showCheckInDialog() {
        val checkInView =
            layoutInflater.inflate(R.layout.layout_daily_check_in, null, false).apply {
                findViewById<AppCompatImageView>(R.id.closePopView).setOnClickListener {
                    closeCheckInDialog()
                }
                findViewById<AppCompatButton>(R.id.openDailyTask).setOnClickListener {
                    startActivity(PointTaskActivity.newIntent(this@MainActivity, 0))
                    closeCheckInDialog()
                }
            }
        dialog = MaterialAlertDialogBuilder(this)
            .setView(checkInView)
            .show()
        // Sizes the window to 320 by 330 dp, converted to pixels by dip2px.
        dialog.window?.setLayout(PxUtils.dip2px(this, 320f), PxUtils.dip2px(this, 330f))
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_all_round_16dp)
        dialog.show()
    }

    private fun closeCheckInDialog() {
        // Needs showCheckInDialog to have run first; otherwise the lateinit dialog is unassigned
        // and Kotlin throws UninitializedPropertyAccessException.
        dialog.dismiss()
    }

    /**
     * Keeps the balance of the last right of type 1, or 0 if there is none. For example, rights
     * (1, 5) and (2, 3) store 5.
     */
    private fun updateLocalDownloadBalance(it: UserLevelDetail) {
        var downloadBalance = 0
        for (right in it.rightList) {
            // right type 1 holds the download balance
            if (right.rightType == 1)
                downloadBalance = right.rightBalance
        }
        SharedPrefsUtils.putInt(
            "download_balance",
            downloadBalance,
            this@MainActivity
        )
    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the tabs and their state
        // stay alive.
        moveTaskToBack(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the observer registered in onCreate.
        playCtrlViewModel.currentMode.removeObserver(playModeObserver)
    }
}

/**
 * Same key as the manifest meta-data read in onCreate.
 */
const val MARKET_CHANNEL = "MARKET_CHANNEL"
