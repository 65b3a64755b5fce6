package com.syrino.ringtone.jobs

import android.os.Environment
import android.view.View
import android.widget.TextView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.audiofx.SoundOptimizeActivity
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.stub.server.StubServer
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProbingRetriever::class])
class SoundOptimizeTest {
    private lateinit var server: StubServer
    private lateinit var screen: SoundOptimizeActivity

    @Before
    fun setUp() {
        server = AppHost.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val file = AudioHost.addAudio("tune.wav", URL(server.store.liveWorks().first().url).readBytes())
        screen = Robolectric.buildActivity(SoundOptimizeActivity::class.java,
            SoundOptimizeActivity.newIntent(RuntimeEnvironment.getApplication(), file)).setup().get()
        AppHost.run(Duration.ofMillis(300))
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
        AudioHost.clear()
    }

    private fun checked() = AppHost.views(screen.window.decorView).filter { it.id == R.id.effectCheck && it.visibility == View.VISIBLE }

    private fun mp3s() = File(Environment.getExternalStorageDirectory(), "Music").listFiles { f -> f.extension == "mp3" }.orEmpty()

    @Test
    fun aPresetIsSavedToMusicThenSavedAndPublished() {
        val row = AppHost.views(screen.window.decorView).first { it is TextView && it.text == "回声" }
        generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        AppHost.run(Duration.ofMillis(300))
        assertEquals(1, checked().size)

        screen.findViewById<View>(R.id.saveToLocal).performClick()
        val toast = AppHost.waitFor(30) { ShadowToast.getTextOfLatestToast()?.takeIf { it.endsWith("保存在Music下") } }
        val saved = mp3s().single()
        assertEquals("${saved.name}保存成功，文件保存在Music下", toast)
        assertTrue(AudioHost.durationMs(saved.path)!! > 1000)
        assertFalse(File(saved.parent, saved.nameWithoutExtension + ".wav").exists())

        screen.findViewById<View>(R.id.saveAndPublish).performClick()
        val publish = AppHost.waitFor(30) { shadowOf(screen).nextStartedActivity }
        assertEquals(PublishActivity::class.java.name, publish.component!!.className)
        val published = publish.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files")!!.single()
        assertTrue(File(published.uri.path!!).exists() && published.name.endsWith(".mp3"))
        assertTrue(screen.isFinishing)
        AppHost.logIn(server, "13800000029")
        assertArrayEquals(File(published.uri.path!!).readBytes(), URL(publishOne(server, publish, "回声版").url).readBytes())
    }

    @Test
    fun withNoEffectChosenNothingIsCheckedAndSavingAsksForOne() {
        assertEquals(emptyList<View>(), checked())
        screen.findViewById<View>(R.id.saveToLocal).performClick()
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("请先选择音效").takeIf { it } })
        assertEquals(0, mp3s().size)
    }
}
