package com.syrino.ringtone.jobs

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.audiofx.Visualizer
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.media.audioplay.MusicService
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.player.view.PlaylistFragment
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PlayerTest.AudioOutput::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    /** The host's audio output as the visualizer sees it: its capture sizes and rate. */
    @Implements(Visualizer::class)
    class AudioOutput : ShadowVisualizer() {
        companion object {
            @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
            @JvmStatic @Implementation fun getMaxCaptureRate() = 20000
        }
    }

    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pcvm: PlayCtrlViewModel

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    /** Plays the first work of the Discover list, then taps it again, as the user opens the player. */
    private fun openPlayer(): PlayerActivity {
        val main = AppHost.launch(Intent(app, MainActivity::class.java), 3)
        pcvm = InjectorUtils.injectPlayCtrlViewModel(main)
        val list = AppHost.views(main.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is BasePagedListAdapter && it.childCount > 0 }
        list.getChildAt(0).performClick()
        AppHost.waitFor { pcvm.nowPlayingMetadata.value }
        list.getChildAt(0).performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        AppHost.run(Duration.ofSeconds(1))
        return player
    }

    private fun page(player: PlayerActivity): View {
        val pager = player.findViewById<ViewPager2>(R.id.viewPager)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun playing() = pcvm.nowPlayingMetadata.value?.title

    @Test
    fun playsSwipesToTheNextAndFavorites() {
        AppHost.logIn(server, "13800000001")
        val me = synchronized(server.store) { server.store.accounts.values.first { it.phone == "13800000001" } }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val player = openPlayer()
        assertEquals(playing(), text(page(player), R.id.musicTitle))
        AppHost.waitFor { text(page(player), R.id.duration).takeIf { it != "00:00" } }
        // The visualizer's wave form is drawn as bars on the curve.
        val curve = page(player).findViewById<View>(R.id.curveView)
        fun bars() = Bitmap.createBitmap(curve.width, curve.height, Bitmap.Config.ARGB_8888).also { curve.draw(Canvas(it)) }
            .let { b -> (0 until b.width).count { b.getPixel(it, b.height / 2) != 0 } }
        val bars = bars()
        (Shadow.extract(PlayerActivity::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(player)) as ShadowVisualizer).run {
            setSource(object : ShadowVisualizer.VisualizerSource { override fun getWaveForm(b: ByteArray) = 0.also { b.fill(-96) } })
            triggerDataCapture()
        }
        AppHost.run(Duration.ofMillis(100))
        assertTrue(bars() > bars)
        AppHost.screenshot(player, File("target/player.png"))

        val pager = player.findViewById<ViewPager2>(R.id.viewPager)
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        AppHost.waitFor { playing().takeIf { it == pcvm.playlist[1].workName } }
        assertEquals(1, pager.currentItem)
        assertEquals(playing(), text(page(player), R.id.musicTitle))
        val work = pcvm.playlist[1]
        AppHost.waitFor { synchronized(server.store) { me.plays.takeIf { work.workId in it } } }

        val count = server.store.works[work.workId]!!.collects
        page(player).findViewById<View>(R.id.favorite).performClick()
        AppHost.waitFor { text(page(player), R.id.favoriteCount).takeIf { it == "${count + 1}" } }
        assertTrue(synchronized(server.store) { server.store.collects.any { it.accountId == me.id && it.workId == work.workId && !it.deleted } })
    }

    @Test
    fun playlistRemovesItemsAndCyclesModes() {
        AppHost.logIn(server, "13800000001")
        val player = openPlayer()
        page(player).findViewById<View>(R.id.playlist).performClick()
        AppHost.run(Duration.ofMillis(500))
        val sheet = player.supportFragmentManager.findFragmentByTag("playlist") as PlaylistFragment
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val session = MusicServiceConnection::class.java.getDeclaredField("mediaController").apply { isAccessible = true }
            .get(MusicServiceConnection.getInstance(app, ComponentName(app, MusicService::class.java))) as MediaControllerCompat
        val modes = (1..3).map {
            sheet.requireView().findViewById<View>(R.id.playMode).performClick()
            AppHost.run(Duration.ofMillis(300))
            session.repeatMode to session.shuffleMode
        }
        assertEquals(listOf(PlaybackStateCompat.REPEAT_MODE_ONE to PlaybackStateCompat.SHUFFLE_MODE_NONE,
            PlaybackStateCompat.REPEAT_MODE_ALL to PlaybackStateCompat.SHUFFLE_MODE_ALL,
            PlaybackStateCompat.REPEAT_MODE_ALL to PlaybackStateCompat.SHUFFLE_MODE_NONE), modes)

        // Removing the playing work (a quick double tap) plays the next one and keeps the pages in step with the queue.
        val (first, second, third) = pcvm.playlist
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.close).run { performClick(); performClick() }
        AppHost.waitFor { playing().takeIf { it == second.workName && pcvm.currentPlaybackState } }
        AppHost.run(Duration.ofSeconds(1))
        assertEquals(listOf(second, third), pcvm.playlist)
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals(2, player.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(second.workName, text(page(player), R.id.musicTitle))
        assertTrue(pcvm.currentPlaybackState && first !in pcvm.playlist)
    }

    @Test
    fun downloadsWithinTheBalanceThenSaysItIsUsedUp() {
        val media = hostStorage()
        AppHost.logIn(server, "13800000001")
        // All of the day's downloads but one are used up on the server.
        synchronized(server.store) { server.store.accounts.values.first { it.phone == "13800000001" }
            .let { it.downloadsOn[server.store.today()] = server.store.downloadBalance(it) - 1 } }
        val player = openPlayer()
        val work = pcvm.nowPlayingPepperWork!!
        page(player).findViewById<View>(R.id.download).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.download_success, "Music/丸音") } }
        assertArrayEquals(URL(work.url).readBytes(), app.contentResolver.openInputStream(media.rows[work.workName + ".mp3"]!!)!!.readBytes())
        assertEquals(work.workId, synchronized(server.store) { server.store.downloads.single().second })
        AppHost.waitFor { SharedPrefsUtils.getInt("download_balance", -1, app).takeIf { it == 0 } }

        page(player).findViewById<View>(R.id.download).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "您的下载次数已用完" } }
        assertEquals(1, synchronized(server.store) { server.store.downloads.size })
    }

    @Test
    fun favoriteDownloadAndAuthorAskALoggedOutUserToLogIn() {
        val player = openPlayer()
        for (id in listOf(R.id.favorite, R.id.download, R.id.authorName)) {
            page(player).findViewById<View>(id).performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        }
        assertTrue(synchronized(server.store) { server.store.collects.isEmpty() && server.store.downloads.isEmpty() })
    }
}
