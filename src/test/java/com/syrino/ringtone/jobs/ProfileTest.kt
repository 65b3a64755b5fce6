package com.syrino.ringtone.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.profile.view.FollowsActivity
import com.syrino.ringtone.module.profile.view.FriendStatus
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.setting.PepperSettingsActivity
import com.syrino.ringtone.stub.server.Collect
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private var me = -1L

    @Before
    fun setUp() {
        server = AppHost.start()
        AppHost.logIn(server, "13800000022")
        me = AccountUtils.getCurrentAccountId(app)
    }

    @After
    fun tearDown() = AppHost.stop(server)

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    private fun pageShows(activity: Activity, text: String) =
        AppHost.waitFor { AppHost.texts(activity.findViewById(R.id.viewPager)).takeIf { text in it } }

    @Test
    fun followingAnotherAccountFromItsProfile() {
        val lyn = server.store.accounts.values.first { it.name == "晚风Lyn" }
        val profile = open(ProfileActivity::class.java, ProfileActivity.newIntent(app, lyn.id))
        pageShows(profile, server.store.works.values.first { it.accountId == lyn.id }.name)
        profile.findViewById<View>(R.id.followButton).performClick()
        AppHost.waitFor { server.store.isFollowing(me, lyn.id).takeIf { it } }
        assertEquals(1, server.store.followers(lyn.id).size)

        val follows = open(FollowsActivity::class.java, FollowsActivity.newIntent(app, FriendStatus.FOLLOWING))
        AppHost.waitFor { follows.findViewById<ViewPager2>(R.id.viewPager).takeIf { "晚风Lyn" in AppHost.texts(it) } }
        assertEquals("关注 1", follows.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.text)
        // Unfollowing from my list asks first.
        val rows = follows.supportFragmentManager.fragments.first { it.isResumed }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.followLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { (!server.store.isFollowing(me, lyn.id)).takeIf { it } }
    }

    @Test
    fun myProfileListsMyCollectionAndSavesMySignature() {
        val work = server.store.works.values.first()
        server.store.collects += Collect(me, work.id, server.store.now())
        val profile = open(ProfileActivity::class.java, ProfileActivity.newIntent(app, me))
        AppHost.waitFor { profile.findViewById<ViewPager>(R.id.viewPager).adapter }
        profile.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        pageShows(profile, work.name)
        val motto = profile.findViewById<EditText>(R.id.mottoText)
        motto.requestFocus()
        motto.setText("新的签名")
        motto.clearFocus()
        AppHost.waitFor { server.store.accounts[me]!!.signature.takeIf { it == "新的签名" } }
    }

    @Test
    fun aNewAvatarFromSettingsBecomesTheProfileAvatar() {
        val settings = open(PepperSettingsActivity::class.java, Intent(app, PepperSettingsActivity::class.java))
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        fragment.findPreference<androidx.preference.Preference>("pref_key_avatar")!!.performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        // The host's image picker hands back a picture.
        val file = File(app.cacheDir, "me.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val avatar = AppHost.waitFor { server.store.accounts[me]!!.avatar.takeIf { "stub-bucket" in it } }
        AppHost.waitFor { runBlocking { AccountUtils.getCurrentAccountAvatar(app) }.takeIf { it == avatar } }
    }
}
