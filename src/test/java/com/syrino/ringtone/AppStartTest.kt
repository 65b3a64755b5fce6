package com.syrino.ringtone

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.module.SplashActivity
import com.syrino.ringtone.module.enjoy.EnjoyFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.SharedPrefsUtils
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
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

    private fun launcherIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun startsFromTheLauncherIntoTheMainScreen() {
        assertEquals(SplashActivity::class.java.name, launcherIntent().component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent()).setup().get()
        // The server's second launch screen carries a link, so the splash shows it before moving on.
        AppHost.waitFor { splash.content }
        assertNotNull(splash.findViewById<AppCompatImageView>(R.id.splashView).drawable)
        val next = AppHost.waitFor { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = AppHost.launch(next, 3)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("new", "pop", "electro", "anime", "ancientry", "relax"), AppHost.texts(tabs))
        val list = AppHost.views(main.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter?.itemCount ?: 0 > 0 && it.childCount > 0 }
        assertTrue(AppHost.texts(list).isNotEmpty())

        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        navigation.selectedItemId = R.id.enjoyFragment
        AppHost.run(Duration.ofMillis(200))
        assertTrue((main as MainActivity).supportFragmentManager.fragments.any { it is EnjoyFragment && it.isVisible })

        navigation.selectedItemId = R.id.userFragment
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withNoServerTheSplashStillOpensTheMainScreen() {
        SharedPrefsUtils.putString(ApiClient.KEY_DEBUG_CHANNEL_URL, "http://127.0.0.1:1/api.bifrost/", app)
        val splash: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent()).setup().get()
        assertEquals(MainActivity::class.java.name, AppHost.waitFor { shadowOf(splash).nextStartedActivity }.component!!.className)
    }
}
