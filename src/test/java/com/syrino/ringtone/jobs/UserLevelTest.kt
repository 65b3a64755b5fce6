package com.syrino.ringtone.jobs

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.userlevel.view.PendantActivity
import com.syrino.ringtone.module.userlevel.view.PendantFragment
import com.syrino.ringtone.module.userlevel.view.PointTaskActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserLevelTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private var me = -1L

    @Before
    fun setUp() {
        server = AppHost.start()
        AppHost.logIn(server, "13800000024")
        me = AccountUtils.getCurrentAccountId(app)
    }

    @After
    fun tearDown() = AppHost.stop(server)

    private fun main(backFromPublish: Boolean = false) =
        Robolectric.buildActivity(MainActivity::class.java, MainActivity.newClearStackIntent(app, backFromPublish)).setup().get()

    private fun levelUp(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("level_up") as DialogFragment?

    @Test
    fun pointsEarnedShowInTheDailyTasks() {
        val main = main()
        val dialog = AppHost.waitFor { ShadowDialog.getLatestDialog() }
        server.store.task(server.store.accounts[me], 3)
        dialog.findViewById<View>(R.id.openDailyTask).performClick()
        val tasks = AppHost.launch(shadowOf(main).nextStartedActivity, 2) as PointTaskActivity
        assertEquals("15", tasks.findViewById<TextView>(R.id.points).text.toString())
        assertTrue("已完成" in AppHost.texts(tasks.findViewById(R.id.pointTaskRecyclerView)))
    }

    @Test
    fun aRaisedLevelShowsTheLevelUpPopupOnce() {
        // The day's check-in stores the level the user has now.
        main()
        AppHost.waitFor { ShadowDialog.getLatestDialog() }
        server.store.accounts[me]!!.points = 60
        val raised = main(true)
        val popup = AppHost.waitFor { levelUp(raised) }
        AppHost.waitFor { popup.dialog!!.findViewById<TextView>(R.id.levelUpTitle).text.toString().takeIf { "Lv2" in it } }
        // The Me tab shows the new level.
        AppHost.waitFor { popup.dialog!!.findViewById<TextView>(R.id.upgradeUserName).text.takeIf { it.isNotEmpty() } }
        raised.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.userFragment
        AppHost.waitFor { raised.findViewById<Chip>(R.id.userLevelChip)?.text?.toString()?.takeIf { "Lv2" in it } }
        val again = main(true)
        AppHost.run(Duration.ofSeconds(2))
        assertNull(levelUp(again))
    }

    @Test
    fun aWornPendantComesBackToTheProfile() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.newIntent(app, me)).setup().get()
        AppHost.run(Duration.ofSeconds(1))
        profile.findViewById<View>(R.id.pendantLayout).performClick()
        val started = shadowOf(profile).nextStartedActivityForResult
        val pendants = Robolectric.buildActivity(PendantActivity::class.java, started.intent).setup().get()
        val grid = AppHost.waitFor {
            pendants.supportFragmentManager.fragments.filterIsInstance<PendantFragment>().first().view
                ?.findViewById<RecyclerView>(R.id.pendantRecyclerView)?.takeIf { it.childCount == 4 }
        }
        // Lv5's crown is locked for a new user.
        grid.getChildAt(3).performClick()
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.addPendant)!!.isEnabled)
        grid.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.addPendant)!!.performClick()
        val result = AppHost.waitFor { shadowOf(pendants).resultIntent }
        assertEquals(1, server.store.accounts[me]!!.pendantId)
        assertEquals(Activity.RESULT_OK, shadowOf(pendants).resultCode)
        assertEquals(server.store.pendantUrl(1), result.getStringExtra("update_pendant"))
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, result)
    }
}
