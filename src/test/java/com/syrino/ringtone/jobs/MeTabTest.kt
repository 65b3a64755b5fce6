package com.syrino.ringtone.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.setting.EnableDebugActivity
import com.syrino.ringtone.module.setting.PepperSettingsActivity
import com.syrino.ringtone.module.setting.preference.MyEditTextPreference
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private var me = -1L

    @Before
    fun setUp() {
        server = AppHost.start()
        AppHost.logIn(server, "13800000023")
        me = AccountUtils.getCurrentAccountId(app)
    }

    @After
    fun tearDown() = AppHost.stop(server)

    private fun meTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.userFragment
        return main
    }

    private fun settings(intent: Intent = Intent(app, PepperSettingsActivity::class.java)) =
        Robolectric.buildActivity(PepperSettingsActivity::class.java, intent).setup().get()

    private fun preferences(settings: PepperSettingsActivity) =
        settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    private fun editNickname(settings: PepperSettingsActivity, name: String): MyEditTextPreference {
        val fragment = preferences(settings)
        val nickname = fragment.findPreference<MyEditTextPreference>("pref_key_nickname")!!
        nickname.performClick()
        AppHost.run(Duration.ofMillis(100))
        val dialog = (fragment.parentFragmentManager.fragments.first { it is DialogFragment } as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return nickname
    }

    @Test
    fun aNicknameChangedInSettingsReachesTheServerAndTheMeTab() {
        val main = meTab()
        val userName = AppHost.waitFor { main.findViewById<TextView>(R.id.userName)?.takeIf { it.text.isNotEmpty() } }
        main.findViewById<View>(R.id.settingButton).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        editNickname(settings(started.intent), "铃声控")
        AppHost.waitFor { runBlocking { AccountUtils.getCurrentAccountName(app) }.takeIf { it == "铃声控" } }
        assertEquals("铃声控", server.store.accounts[me]!!.name)
        shadowOf(main).receiveResult(started.intent, 0, null)
        AppHost.waitFor { userName.text.toString().takeIf { it == "铃声控" } }
    }

    @Test
    fun aBackgroundPickedOnTheMeTabReachesTheServer() {
        val main = meTab()
        AppHost.waitFor { main.findViewById<TextView>(R.id.userName)?.takeIf { it.text.isNotEmpty() } }
        main.findViewById<View>(R.id.background).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        // The host's image picker hands back a picture.
        val file = File(app.cacheDir, "bg.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHost.waitFor { server.store.accounts[me]!!.bgUrl.takeIf { "stub-bucket" in it } }
    }

    @Test
    fun anEmptyNicknameIsRefused() {
        val name = server.store.accounts[me]!!.name
        val nickname = editNickname(settings(), " ")
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.error_name_empty) } }
        assertEquals(name, server.store.accounts[me]!!.name)
        assertEquals(name, nickname.text)
    }

    @Test
    fun logOutLeavesTheAppLoggedOut() {
        val settings = settings()
        settings.findViewById<View>(R.id.logOutButton).performClick()
        val next = AppHost.waitFor { shadowOf(settings).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertNull(AccountUtils.getCurrentAccountToken(app))
        assertNull(runBlocking { AccountUtils.getCurrentAccountName(app) })
        val main = meTab()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun twentyTapsOnTheVersionIconShowTheDebugCategory() {
        assertNull(preferences(settings()).findPreference("pref_category_debug"))
        val debug = Robolectric.buildActivity(EnableDebugActivity::class.java).setup().get()
        repeat(20) { debug.findViewById<View>(R.id.debugOptionFragmentIcon).performClick() }
        assertNotNull(preferences(settings()).findPreference("pref_category_debug"))
    }
}
