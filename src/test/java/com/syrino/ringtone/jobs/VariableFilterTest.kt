package com.syrino.ringtone.jobs

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.enjoy.view.UploadLocalAudioFragment
import com.syrino.ringtone.module.filter.view.AddFilterFragment
import com.syrino.ringtone.module.filter.view.ChooseFilterFragment
import com.syrino.ringtone.module.filter.view.FilterActivity
import com.syrino.ringtone.module.filter.view.VariableFilterActivity
import com.syrino.ringtone.module.filter.viewmodel.FilterViewModel
import com.syrino.ringtone.stub.server.StubServer
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProbingRetriever::class])
class VariableFilterTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
        AudioHost.clear()
    }

    private fun tap(root: View, text: String) =
        generateSequence(AppHost.waitFor { AppHost.views(root).firstOrNull { it is TextView && it.text == text } }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()

    private fun tune() = AudioHost.addAudio("tune.wav", URL(server.store.liveWorks().first().url).readBytes())

    private fun filterScreen(file: UploadMediaFile) =
        Robolectric.buildActivity(FilterActivity::class.java, FilterActivity.newIntent(app, file)).setup().get()

    private fun <T> fragment(activity: FilterActivity, type: Class<T>): T? =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance(type).firstOrNull()

    @Test
    fun aLocalTuneThroughOneFilterIsMixedToTheVocalsLengthAndPublished() {
        AppHost.logIn(server, "13800000028")
        val file = tune()
        val chooser = Robolectric.buildActivity(VariableFilterActivity::class.java).setup().get()
        chooser.findViewById<View>(R.id.localUpload).performClick()
        val sheet = AppHost.waitFor { chooser.supportFragmentManager.fragments.filterIsInstance<UploadLocalAudioFragment>().firstOrNull()?.view }
        AppHost.waitFor { sheet.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) }.itemView.performClick()
        sheet.findViewById<View>(R.id.addToEdit).performClick()
        val screen = Robolectric.buildActivity(FilterActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get() as FilterActivity
        assertTrue(AppHost.texts(screen.window.decorView).contains("tune.wav"))

        tap(screen.window.decorView, "cafe")
        screen.findViewById<View>(R.id.aiCreate).performClick()
        val add = AppHost.waitFor(120) { fragment(screen, AddFilterFragment::class.java)?.takeIf { it.outputMediaFile != null } }
        val vocal = ViewModelProvider(screen).get(FilterViewModel::class.java).vocalResult!!
        // The vocal's chorus, stretched to the loop's tempo (cafe 85 bpm, rain 78), sets the mix's length.
        fun expected(tempo: Double): Double {
            var rate = tempo / (if (vocal.bpm > tempo) vocal.bpm / 2 else vocal.bpm)
            if (rate > 1.75) rate /= 2
            return (vocal.chorusEnd - vocal.chorusStart) * 1000 / rate
        }
        assertEquals(expected(85.0), add.outputMediaFile!!.duration.toDouble(), 150.0)
        assertTrue(add.finalOutputPath!!.endsWith(".mp3"))
        // A second loop is mixed once, after both its downloads, to the same rule.
        val first = add.outputMediaFile
        tap(add.requireView(), "rain")
        assertEquals(expected(78.0), AppHost.waitFor(120) { add.outputMediaFile?.takeIf { it !== first } }.duration.toDouble(), 150.0)
        assertFalse(ShadowToast.showedToast("limit添加失败"))

        add.requireView().findViewById<View>(R.id.finishedFilter).performClick()
        val publish = shadowOf(screen).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, publish.component!!.className)
        assertEquals(add.outputMediaFile!!.uri, publish.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files")!![0].uri)
        assertArrayEquals(File(add.outputMediaFile!!.uri.path!!).readBytes(), URL(publishOne(server, publish, "雨声混音").url).readBytes())
    }

    @Test
    fun aiCreateWantsAStyleAndALoopThatFailsToDownloadShowsTheError() {
        val screen = filterScreen(tune())
        screen.findViewById<View>(R.id.aiCreate).performClick()
        assertEquals("请先选择风格", ShadowToast.getTextOfLatestToast())

        server.store.cat("filters").flatMap { it.getAsJsonArray("subFilters").map { f -> f.asJsonObject } }
            .first { it["en"].asString == "cafe" }.addProperty("major", false)
        tap(screen.window.decorView, "cafe")
        assertEquals(app.getString(R.string.error_network_error), AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it != "请先选择风格" } })
        assertFalse(screen.isFinishing)
        assertTrue(fragment(screen, ChooseFilterFragment::class.java)!!.isResumed)
    }
}
