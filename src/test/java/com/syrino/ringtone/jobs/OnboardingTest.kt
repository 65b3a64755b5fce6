package com.syrino.ringtone.jobs

import android.content.ComponentName
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.media.audioplay.MusicService
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.module.common.DatePickerBottomSheetFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.view.UserPortraitActivity
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.stub.server.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    private fun page(a: UserPortraitActivity): View {
        val pager = a.findViewById<ViewPager2>(R.id.viewPager)
        return AppHost.waitFor { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView }
    }

    /** Taps the given items of the page's list, then the next arrow. */
    private fun choose(a: UserPortraitActivity, vararg items: Int) {
        val list = AppHost.waitFor { page(a).findViewById<RecyclerView>(R.id.recycler_view).takeIf { it.childCount > 0 } }
        items.forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick(); AppHost.run(Duration.ofMillis(100)) }
        a.findViewById<View>(R.id.skip_next).performClick()
        AppHost.run(Duration.ofMillis(500))
    }

    @Test
    fun aNewAccountChoosesTasteAndDetailsThenHearsAColdStartWork() {
        // The login is opened from the main screen, which has connected to the music service.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val onboarding = AppHost.logIn(server, "13700137000") as UserPortraitActivity
        choose(onboarding, 0, 2, 4)
        choose(onboarding, 1)
        val details = page(onboarding)
        AppHost.waitFor { details.findViewById<EditText>(R.id.nickname).text.toString().takeIf { it == "用户7000" } }
        details.findViewById<EditText>(R.id.nickname).setText("Lin")
        details.findViewById<View>(R.id.icon_female).performClick()
        details.findViewById<EditText>(R.id.motto_content).setText("ring ring")
        details.findViewById<View>(R.id.birthday_date).performClick()
        AppHost.run(Duration.ofMillis(200))
        val picker = onboarding.supportFragmentManager.findFragmentByTag("date_picker_bottom_sheet") as DatePickerBottomSheetFragment
        picker.dialog!!.findViewById<DatePicker>(R.id.datePicker).updateDate(2001, 2, 5)
        picker.dialog!!.findViewById<View>(R.id.confirmDate).performClick()
        AppHost.run(Duration.ofMillis(200))
        onboarding.findViewById<View>(R.id.confirm_button).performClick()

        val next = AppHost.waitFor { shadowOf(onboarding).nextStartedActivity }
        assertTrue(next.getBooleanExtra("coldStart", false))
        val a = server.store.accounts.values.single { it.phone == "13700137000" }
        assertEquals(listOf(listOf("pop", "electro", "anime"), listOf("listener"), "Lin", "female", "2001-03-05", "ring ring"),
            listOf(a.preferences, a.portrait, a.name, a.gender, a.birthday, a.signature))
        val connection = MusicServiceConnection.getInstance(app, ComponentName(app, MusicService::class.java))
        AppHost.waitFor { connection.playbackState.value?.takeIf { it.state == PlaybackStateCompat.STATE_PLAYING } }
        val playing = connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).toLong()
        assertTrue(server.store.works[playing]!!.style in a.preferences)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, next).setup().get()
        player.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
    }

    @Test
    fun noColdStartWorksStillOpensThePlayer() {
        val onboarding = AppHost.logIn(server, "13700137003") as UserPortraitActivity
        choose(onboarding, 0, 1, 2)
        choose(onboarding, 0)
        synchronized(server.store) { server.store.works.values.forEach { it.deleted = true } }
        onboarding.findViewById<View>(R.id.confirm_button).performClick()
        val next = AppHost.waitFor { shadowOf(onboarding).nextStartedActivity }
        assertTrue(next.getBooleanExtra("coldStart", false))
        assertTrue(onboarding.isFinishing)
        Robolectric.buildActivity(PlayerActivity::class.java, next).setup()
    }

    @Test
    fun tooFewPreferencesAreRefused() {
        val onboarding = AppHost.logIn(server, "13700137001") as UserPortraitActivity
        choose(onboarding, 0, 1)
        assertEquals("请至少选择3个偏好", ShadowToast.getTextOfLatestToast())
        assertEquals(0, onboarding.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }

    @Test
    fun aFailingSaveShowsItsErrorAndStays() {
        val onboarding = AppHost.logIn(server, "13700137002") as UserPortraitActivity
        choose(onboarding, 0, 1, 2)
        choose(onboarding, 0)
        server.stop()
        onboarding.findViewById<View>(R.id.confirm_button).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Network Error" } }
        assertNull(shadowOf(onboarding).nextStartedActivity)
    }
}
