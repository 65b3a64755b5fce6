package com.syrino.ringtone.jobs

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.search.adapter.SearchUserAdapter
import com.syrino.ringtone.module.search.view.HotSearchFragment
import com.syrino.ringtone.module.search.view.SearchActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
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

    private fun search() = AppHost.launch(SearchActivity.newIntent(app, ""), 2) as SearchActivity

    private fun page(search: SearchActivity, position: Int, size: Int) = AppHost.waitFor {
        search.supportFragmentManager.findFragmentByTag("f$position")?.view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?.takeIf { it.adapter!!.itemCount == size }
    }

    private fun accountNames(list: RecyclerView) = (list.adapter as SearchUserAdapter).currentList!!.map { it!!.accountName }

    @Test
    fun findsWorksAndUsersPlaysAWorkAndFollowsAUser() {
        AppHost.logIn(server, "13800000001")
        val search = search()
        assertEquals(listOf("夏日", "闹钟", "电音", "古风", "樱花", "来电"), AppHost.texts(search.findViewById<ChipGroup>(R.id.keywordContainer)))
        val hot = search.supportFragmentManager.fragments.first { it is HotSearchFragment }.requireView() as RecyclerView
        assertEquals(10, hot.adapter!!.itemCount)

        search.findViewById<SearchView>(R.id.searchView).setQuery("音", true)
        val works = page(search, 0, 1)
        assertEquals(listOf("低音炮"), (works.adapter as BasePagedListAdapter).currentList!!.map { it.workName })
        val users = page(search, 1, 1)
        assertEquals(listOf("小满音乐"), accountNames(users))

        works.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.waitFor { (works.findViewHolderForAdapterPosition(0) as BasePagedListAdapter.ViewHolder).avatarPlayState.takeIf { it.isVisible } }

        val musician = server.store.accounts.values.first { it.name == "小满音乐" }.id
        users.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.followButton).performClick()
        AppHost.waitFor { server.store.isFollowing(AccountUtils.getCurrentAccountId(app), musician).takeIf { it } }
    }

    @Test
    fun aHotWordSearchesItAndNoMatchingUserShowsTheHint() {
        val search = search()
        AppHost.waitFor { search.findViewById<ChipGroup>(R.id.keywordContainer).getChildAt(0) as Chip? }.performClick()
        assertEquals(listOf("夏日汽水"), (page(search, 0, 1).adapter as BasePagedListAdapter).currentList!!.map { it.workName })
        assertEquals(1, server.store.searches["夏日"])
        val hint = search.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<TextView>(R.id.noResultHint)
        AppHost.waitFor { hint.takeIf { it.isVisible } }
    }

    @Test
    fun aUserPastTheFirstPageOpensTheirProfileOnlyAfterLogin() {
        synchronized(server.store) { repeat(25) { server.store.newAccount("1370000%04d".format(it), "音友$it") } }
        val search = search()
        search.findViewById<SearchView>(R.id.searchView).setQuery("音友", true)
        val list = page(search, 1, 20)
        list.scrollToPosition(19)
        page(search, 1, 25)
        list.scrollToPosition(22)
        val row = AppHost.waitFor { list.findViewHolderForAdapterPosition(22) }.itemView
        row.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)

        AppHost.logIn(server, "13800000002")
        row.performClick()
        val profile = shadowOf(search).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        val name = row.findViewById<TextView>(R.id.userName).text.toString()
        assertEquals(server.store.accounts.values.first { it.name == name }.id, profile.getLongExtra("activity_profile_account_id", -1))
    }
}
