package com.syrino.ringtone.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.stx.xhb.androidx.XBanner
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.discovery.adapter.RecommendListAdapter
import com.syrino.ringtone.module.discovery.view.DiscoveryFragment
import com.syrino.ringtone.module.discovery.view.HottestListActivity
import com.syrino.ringtone.module.discovery.view.RecommendListActivity
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.stub.server.Work
import com.syrino.ringtone.utils.SharedPrefsUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DiscoveryTest {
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

    private fun main() = AppHost.launch(Intent(app, MainActivity::class.java), 2) as MainActivity

    private fun page(main: MainActivity, position: Int, size: Int) = AppHost.waitFor {
        main.supportFragmentManager.fragments.filterIsInstance<DiscoveryFragment>().firstOrNull()?.childFragmentManager?.findFragmentByTag("f$position")?.view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?.takeIf { it.adapter!!.itemCount == size }
    }

    private fun names(list: RecyclerView) = (list.adapter as BasePagedListAdapter).currentList!!.map { it.workName }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position) as BasePagedListAdapter.ViewHolder

    @Test
    fun browsesStylesPagesPlaysAWorkAndOpensTheLists() {
        synchronized(server.store) {
            repeat(20) { i ->
                val id = server.store.newId()
                server.store.works[id] = Work(id, server.store.accounts.keys.first(), "extra $i", 10,
                    "${server.host}/media/audio/$id.wav", "new", listOf(), "${server.host}/media/image/cover-$id.png", i.toLong())
            }
        }
        val main = main()
        // The screen opens on the third style, electro.
        assertEquals(setOf("霓虹漫步", "云端派对", "低音炮"), names(page(main, 2, 3)).toSet())
        AppHost.screenshot(main, File("target/discovery.png"))

        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        val newest = page(main, 0, 20)
        assertEquals("extra 19", names(newest)[12])
        newest.scrollToPosition(19)
        page(main, 0, 30)
        newest.scrollToPosition(0)
        AppHost.waitFor { newest.findViewHolderForAdapterPosition(0) }

        row(newest, 0).itemView.performClick()
        AppHost.waitFor { row(newest, 0).avatarPlayState.takeIf { it.isVisible } }
        row(newest, 0).itemView.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.findViewById<View>(R.id.aiRecommend).performClick()
        val daily = AppHost.launch(shadowOf(main).nextStartedActivity, 2)
        assertEquals(10, (daily.findViewById<RecyclerView>(R.id.recyclerView).adapter as RecommendListAdapter).currentList.size)

        main.findViewById<View>(R.id.hottestList).performClick()
        val hottest = AppHost.launch(shadowOf(main).nextStartedActivity, 2) as HottestListActivity
        val hottestWork = server.store.liveWorks().maxByOrNull { server.store.heat(it) }!!.name
        assertEquals(hottestWork, names(hottest.findViewById(R.id.recyclerView))[0])
        assertTrue(AppHost.texts(hottest.findViewById(R.id.hotAccountRecyclerView)).containsAll(listOf("晚风Lyn", "Kai节拍", "小满音乐")))
    }

    @Test
    fun bannersOpenEditorsChoiceAndAnEventListWithOneCommonBanner() {
        server.store.catalogue.getAsJsonObject("banners").getAsJsonArray("commonBanners").remove(1)
        val main = main()
        main.findViewById<View>(R.id.openBanner).performClick()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(1, editor.getIntExtra("load_editor_or_ai_recommend", -1))
        assertEquals("编辑精选", editor.getStringExtra("title"))

        (main.findViewById<XBanner>(R.id.xbanner).getChildAt(0) as ViewPager).currentItem = 1
        main.findViewById<View>(R.id.openBanner).performClick()
        val event = AppHost.launch(shadowOf(main).nextStartedActivity, 2)
        assertEquals(setOf("夏日汽水", "樱花落", "甜心闹钟"), names(event.findViewById(R.id.recyclerView)).toSet())
        assertEquals("夏天的第一首来电铃声", event.findViewById<TextView>(R.id.bannerSubTitle).text.toString())
    }

    @Test
    fun withNothingPlayingThePlayerHintsAndAnEventListReportsANetworkError() {
        val main = main()
        main.findViewById<View>(R.id.player).performClick()
        assertEquals(app.getString(R.string.player_select_music_hint), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        SharedPrefsUtils.putString(ApiClient.KEY_DEBUG_CHANNEL_URL, "http://127.0.0.1:1/api.bifrost/", app)
        AppHost.launch(RecommendListActivity.newIntent(app, 0, "夏日限定", "summer", null), 2)
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast())
    }
}
