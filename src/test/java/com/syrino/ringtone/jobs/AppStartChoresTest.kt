package com.syrino.ringtone.jobs

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.media.audioplay.MusicService
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.module.SplashActivity
import com.syrino.ringtone.module.SplashWebActivity
import com.syrino.ringtone.module.enjoy.EnjoyFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.userlevel.view.PointTaskActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.SharedPrefsUtils
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class AppStartChoresTest {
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

    private fun main() = Robolectric.buildActivity(MainActivity::class.java, MainActivity.newIntent(app)).setup()

    @Test
    fun firstStartOfTheDayChecksInAndTheSecondDoesNot() {
        AppHost.logIn(server, "13800000001")
        val account = server.store.accounts.values.first { it.phone == "13800000001" }
        val main = main().get()
        val dialog = AppHost.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(AppHost.texts(dialog.window!!.decorView).contains(app.getString(R.string.daily_check_in_title)))
        assertEquals(10, account.points)
        dialog.findViewById<View>(R.id.openDailyTask).performClick()
        assertEquals(PointTaskActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(!dialog.isShowing)
        // The launch log's uuid and the download balance are kept.
        AppHost.waitFor { SharedPrefsUtils.getString("uuid", null, app) }
        AppHost.waitFor { SharedPrefsUtils.getInt("download_balance", -1, app).takeIf { it != -1 } }

        val shown = ShadowDialog.getShownDialogs().size
        main()
        AppHost.run(Duration.ofSeconds(2))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(10, account.points)
    }

    @Test
    fun theTencentChannelAsksForThePrivacyPolicyUntilAcceptedAndTheTabSurvivesRecreation() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString("MARKET_CHANNEL", "tencent")
        val controller = main()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppHost.texts(dialog.window!!.decorView).contains(app.getString(R.string.dialog_privacy_policy_title)))
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView(dialog.window!!.decorView)).lastLoadedUrl)
        assertNotNull(app.assets.open("privacy_policy.html"))
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.enjoyFragment
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        AppHost.run(Duration.ofMillis(100))
        assertTrue(!dialog.isShowing)

        val shown = ShadowDialog.getShownDialogs().size
        controller.recreate()
        AppHost.run(Duration.ofMillis(200))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertTrue(controller.get().supportFragmentManager.fragments.any { it is EnjoyFragment && it.isVisible })
    }

    @Test
    fun aWorkLinkPlaysTheWorkAndABadOneIsIgnored() {
        val controller = main()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://ringtone.example/work?workId=abc")))
        AppHost.run(Duration.ofSeconds(1))
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        val work = server.store.works.values.first { !it.deleted }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://ringtone.example/work?workId=${work.id}")))
        val next = AppHost.waitFor { shadowOf(controller.get()).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertTrue(controller.get().isFinishing)
        val connection = MusicServiceConnection.getInstance(app, ComponentName(app, MusicService::class.java))
        AppHost.waitFor { connection.nowPlaying.value?.takeIf { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == work.id.toString() } }
        assertEquals(work.name, connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

}
