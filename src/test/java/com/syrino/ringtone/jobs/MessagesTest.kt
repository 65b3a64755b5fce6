package com.syrino.ringtone.jobs

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.message.view.MessageActivity
import com.syrino.ringtone.module.message.view.MessagePageType
import com.syrino.ringtone.module.player.view.CommentFragment
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.stub.server.Account
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.stub.server.Work
import com.syrino.ringtone.utils.AccountUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private val st get() = server.store

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    /** A call of another user's app to the server stand-in. */
    private fun post(path: String, token: String, vararg params: Pair<String, Any>) {
        val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second.toString()) } }.build()
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path).header("X-Pepper-Authorization", token).post(body).build())
            .execute().close()
    }

    private fun rows(screen: Activity, tab: Int): RecyclerView {
        screen.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(tab, false)
        AppHost.run(java.time.Duration.ofMillis(300))
        return AppHost.waitFor {
            screen.findViewById<ViewPager2>(R.id.viewPager).let { (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(tab) }
                ?.itemView?.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount > 0 }
        }
    }

    private fun users(): Triple<Account, Account, Work> {
        AppHost.logIn(server, "19900000002")
        return synchronized(st) {
            val me = st.accounts.values.first { it.phone == "19900000002" }
            Triple(me, st.newAccount("13700000001", "小粉丝"), st.works.values.first { it.accountId == me.id })
        }
    }

    @Test
    fun listsMarksReadAndFollowsBack() {
        val (me, fan, work) = users()
        val token = AccountUtils.getCurrentAccountToken(app)!!
        val fanToken = synchronized(st) { st.newToken(fan) }
        post("pepperWork/collectPepperWork", fanToken, "accountId" to fan.id, "pepperWorkId" to work.id)
        post("pepperComment/insertPepperComment", fanToken, "accountId" to fan.id, "pepperWorkId" to work.id, "content" to "好听")
        post("pepperComment/insertPepperComment", token, "accountId" to me.id, "pepperWorkId" to work.id, "content" to "谢谢")
        val mine = synchronized(st) { st.comments.values.first { it.accountId == me.id } }
        post("pepperComment/likePepperCommentByPepperCommentId", fanToken, "accountId" to fan.id, "pepperCommentId" to mine.id)
        post("pepperCommunity/followAccount", fanToken, "accountId" to fan.id, "followedId" to me.id)
        val screen = Robolectric.buildActivity(MessageActivity::class.java, MessageActivity.newIntent(app, MessagePageType.FAVORITE)).setup().get()
        val favorites = rows(screen, 0)
        assertTrue(AppHost.texts(favorites).containsAll(listOf("小粉丝")))
        AppHost.screenshot(screen, File("target/messages.png"))
        favorites.getChildAt(0).findViewById<View>(R.id.favoriteHint).performClick()
        assertEquals(PlayerActivity::class.java.name, AppHost.waitFor { shadowOf(screen).nextStartedActivity }.component!!.className)
        assertEquals(View.INVISIBLE, favorites.getChildAt(0).findViewById<View>(R.id.favoriteReadDot).visibility)
        assertTrue(synchronized(st) { st.messages.first { it.kind == "workCollect" }.read })

        val followers = rows(screen, 1)
        assertTrue(AppHost.texts(followers).contains("小粉丝"))
        assertEquals(1L, runBlocking { AccountUtils.getCurrentAccountProfileSuspend(app)!!.pepperProfile.followerCount })
        followers.getChildAt(0).findViewById<View>(R.id.followButton).performClick()
        AppHost.waitFor { synchronized(st) { st.isFollowing(me.id, fan.id).takeIf { it } } }
        assertEquals(1 to 1, synchronized(st) { st.followers(fan.id).size to st.followed(me.id).size })

        val comments = rows(screen, 2)
        assertEquals(2, comments.adapter!!.itemCount)
        (0 until comments.childCount).forEach { comments.getChildAt(it).findViewById<View>(R.id.messageContent).performClick() }
        AppHost.waitFor { synchronized(st) { st.messages.all { it.read }.takeIf { it } } }
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("comment") as? CommentFragment }

        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun anAvatarTapOnlyOpensTheProfile() {
        val (_, fan, work) = users()
        val fanToken = synchronized(st) { st.newToken(fan) }
        post("pepperWork/collectPepperWork", fanToken, "accountId" to fan.id, "pepperWorkId" to work.id)
        post("pepperComment/insertPepperComment", fanToken, "accountId" to fan.id, "pepperWorkId" to work.id, "content" to "好听")
        val screen = Robolectric.buildActivity(MessageActivity::class.java, MessageActivity.newIntent(app, MessagePageType.FAVORITE)).setup().get()
        rows(screen, 0).getChildAt(0).findViewById<View>(R.id.favoriteAvatar).performClick()
        rows(screen, 2).getChildAt(0).findViewById<View>(R.id.messageUserAvatar).performClick()
        AppHost.run(java.time.Duration.ofSeconds(2))
        repeat(2) { assertEquals(ProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className) }
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("comment"))
        assertTrue(synchronized(st) { st.messages.none { it.read } })
    }

    @Test
    fun aFavoriteOfADeletedWorkOnlySaysSo() {
        val (_, fan, work) = users()
        post("pepperWork/collectPepperWork", synchronized(st) { st.newToken(fan) }, "accountId" to fan.id, "pepperWorkId" to work.id)
        synchronized(st) { work.deleted = true }
        ShadowToast.reset()
        val screen = Robolectric.buildActivity(MessageActivity::class.java, MessageActivity.newIntent(app, MessagePageType.FAVORITE)).setup().get()
        rows(screen, 0).getChildAt(0).findViewById<View>(R.id.favoriteHint).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "歌曲已删除，无法查看" } }
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }
}
