package com.syrino.ringtone.jobs

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.enjoy.view.RecordActivity
import com.syrino.ringtone.module.enjoy.view.RecordSaveFragment
import com.syrino.ringtone.module.enjoy.viewmodel.PlayStatus
import com.syrino.ringtone.module.enjoy.viewmodel.RecordViewModel
import com.syrino.ringtone.stub.server.StubServer
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoreActionJobTest.MediaScanner::class])
class RecordJobTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AppHost.start()
        MoreActionJobTest.MediaScanner.scanned.clear()
        // The host's microphone: a 440 Hz tone, delivered at the real rate of 44.1 kHz mono 16-bit.
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size * 1000L / 88200)
                for (i in 0 until size / 2) {
                    val v = (8000 * sin(2 * PI * 440 * sample++ / 44100)).toInt()
                    data[offset + 2 * i] = v.toByte()
                    data[offset + 2 * i + 1] = (v shr 8).toByte()
                }
                return size / 2 * 2
            }
        })
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        AppHost.stop(server)
    }

    private fun ffmpeg(vararg args: String): ByteArray =
        ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.DISCARD).start().inputStream.readBytes()

    @Test
    fun recordsAToneSavesItAsMp3AndDeletesTheRecording() {
        val activity = Robolectric.buildActivity(RecordActivity::class.java, RecordActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
        val model = ViewModelProvider(activity)[RecordViewModel::class.java]
        activity.findViewById<View>(R.id.recordButton).performClick()
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) AppHost.run(Duration.ofMillis(50))
        activity.findViewById<View>(R.id.recordButton).performClick()
        AppHost.run(Duration.ofMillis(200))

        val states = mutableListOf<PlayStatus>()
        model.playingState.observeForever { states += it }
        activity.findViewById<View>(R.id.playLayout).performClick()
        AppHost.waitFor { states.takeIf { it.takeLast(2) == listOf(PlayStatus.PLAYING, PlayStatus.STOP) } }

        activity.findViewById<View>(R.id.finishLayout).performClick()
        AppHost.run(Duration.ofMillis(100))
        val sheet = activity.supportFragmentManager.findFragmentByTag("record_save") as RecordSaveFragment
        sheet.requireView().findViewById<View>(R.id.saveToLocal).performClick()
        val mp3 = File(AppHost.waitFor(20) { MoreActionJobTest.MediaScanner.scanned.firstOrNull() })
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.record_save_success, mp3.path) } }
        assertEquals(File(model.recordFilePath!!.replace("pcm", "mp3")), mp3)
        val seconds = String(ffmpeg("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", mp3.path)).trim().toDouble()
        assertEquals(2.0, seconds, 0.4)
        // The tone, not noise: about 880 zero crossings a second.
        val pcm = ffmpeg("ffmpeg", "-v", "error", "-i", mp3.path, "-f", "s16le", "-ac", "1", "-ar", "44100", "-")
        val samples = (0 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8) }
        val crossings = samples.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        assertEquals(880.0, crossings / (samples.size / 44100.0), 40.0)

        val pcmFile = File(model.recordFilePath!!)
        activity.findViewById<View>(R.id.deleteLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.run(Duration.ofMillis(100))
        assertFalse(pcmFile.exists())
        assertNull(model.recordFilePath)
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishingOrDeletingWithNothingRecordedOnlySaysSo() {
        val activity: AppCompatActivity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        for (id in listOf(R.id.finishLayout, R.id.deleteLayout, R.id.playLayout)) {
            activity.findViewById<View>(id).performClick()
            assertEquals("暂无音频信息", ShadowToast.getTextOfLatestToast())
        }
        assertNull(activity.supportFragmentManager.findFragmentByTag("record_save"))
        assertTrue(MoreActionJobTest.MediaScanner.scanned.isEmpty())
    }
}
