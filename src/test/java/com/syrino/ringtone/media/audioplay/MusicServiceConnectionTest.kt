package com.syrino.ringtone.media.audioplay

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.PepperWorkCoverUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicServiceConnectionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<MusicService>
    private lateinit var connection: MusicServiceConnection
    private val works = (1L..3L).map { id ->
        PepperWork(id, 7, "work $id", 4000, 0, Uri.fromFile(wav("w$id")).toString(), listOf(), 0, 0, 0, 0, 0, 0, 0, 0, 0,
            "author $id", false, listOf(), listOf(), PepperWorkCoverUrls("", ""), 0, "", "", 0)
    }

    @Before
    fun setUp() {
        service = Robolectric.buildService(MusicService::class.java).create()
        val component = ComponentName(app, MusicService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        connection = MusicServiceConnection(app, component)
        waitFor { runCatching { connection.transportControls }.isSuccess }
    }

    @After
    fun tearDown() {
        service.destroy()
    }

    @Test
    fun playsQueueSkipsAndSetsModes() {
        playFromQueue("2")
        val metadata = connection.nowPlaying.value!!
        assertEquals("work 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("author 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
        assertEquals(works[1].url, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        assertEquals(4000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

        connection.transportControls.skipToNext()
        waitFor { playing("3") }
        connection.transportControls.skipToPrevious()
        waitFor { playing("2") }

        connection.transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE)
        connection.transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL)
        val controller = MediaControllerCompat(app, service.get().sessionToken!!)
        waitFor { controller.repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE && controller.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL }
    }

    @Test
    fun unknownMediaIdKeepsCurrentItem() {
        playFromQueue("2")
        playFromQueue("99", wait = false)
        repeat(30) { step() }
        assertEquals(true, playing("2"))
    }

    @Test
    fun playsUriPreview() {
        val uri = Uri.fromFile(wav("preview"))
        connection.transportControls.playFromUri(uri, null)
        connection.transportControls.play()
        waitFor { playing("-1") && connection.nowPlaying.value!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 4000L }
        assertEquals("Previewing", connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(uri.toString(), connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }

    private fun playFromQueue(mediaId: String, wait: Boolean = true) {
        connection.transportControls.playFromMediaId(mediaId,
            Bundle().apply { putParcelableArrayList("ms_action_extra_playlist", ArrayList(works)) })
        connection.transportControls.play()
        if (wait) waitFor { playing(mediaId) && connection.nowPlaying.value!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L }
    }

    private fun playing(mediaId: String) =
        connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING &&
            connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    /** 4 s of 16-bit mono silence at 44.1 kHz. */
    private fun wav(name: String): File {
        val size = 44100 * 2 * 4
        val bytes = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array()
        return File(app.cacheDir, "$name.wav").apply { writeBytes(bytes) }
    }
}
