package com.syrino.ringtone.jobs

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.liulishuo.okdownload.OkDownloadProvider
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.enjoy.view.UploadLocalVideoFragment
import com.syrino.ringtone.module.extract.view.ExtractFragment
import com.syrino.ringtone.module.extract.view.OnlineExtractFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.stub.server.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProbingRetriever::class])
class ExtractJobTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The system creates the app's providers as the process starts; the device has free space.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000)
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.syrino.ringtone.com.liulishuo.okdownload")
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    /** Logs in, copies the share text (as the user would in another app) and opens the extract sheet from the main screen. */
    private fun openExtract(shareText: String): Pair<MainActivity, ExtractFragment> {
        AppHost.logIn(server, "13800000025")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("share", shareText))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sheet = ExtractFragment.newInstance()
        sheet.show(main.supportFragmentManager, "")
        AppHost.run(Duration.ofMillis(300))
        return main to sheet
    }

    private inline fun <reified T : Fragment> page(sheet: ExtractFragment) =
        AppHost.waitFor { sheet.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.view }

    @Test
    fun aShareLinkIsDownloadedKeptAndOpenedForPublishing() {
        val work = server.store.works.values.first { !it.deleted }
        val (main, sheet) = openExtract("来听听 ${work.name} ${server.host}/share/${work.id} 复制此链接")
        val online = page<OnlineExtractFragment>(sheet)
        val button = online.findViewById<View>(R.id.extractButton)
        AppHost.waitFor { button.isEnabled.takeIf { it } }
        button.performClick()

        val publish = AppHost.waitFor(20) { shadowOf(main).nextStartedActivity }
        assertEquals(PublishActivity::class.java.name, publish.component!!.className)
        assertEquals(2, publish.getIntExtra("publish_type", 0))
        val file = publish.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files")!!.single()
        assertEquals(work.name, file.name)
        assertEquals(AudioHost.durationMs(file.uri.path!!), file.duration)
        assertEquals(PickFileType.VIDEO, file.type)
        val download = File(file.uri.path!!)
        assertTrue(download.length() > 0 && download.length() == file.size.toLong())
        assertEquals(listOf(file.uri), runBlocking { AppDatabase.getInstance(app).extractedAudioDao().getAllExtractedFiles() }.map { it.uri })
    }

    @Test
    fun aTextWithoutALinkOrWithAnUnknownLinkCannotBeExtracted() {
        val (_, sheet) = openExtract("just some words")
        val online = page<OnlineExtractFragment>(sheet)
        assertFalse(online.findViewById<View>(R.id.extractButton).isEnabled)
        assertEquals(app.getString(R.string.online_extract_edit_hint), online.findViewById<TextView>(R.id.extractHintText).text)

        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("share", "${server.host}/share/999999"))
        online.findViewById<View>(R.id.extractPasteContainer).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "解析失败" } }
        assertEquals(app.getString(R.string.online_extract_edit_invalid_hint), online.findViewById<TextView>(R.id.extractHintText).text)
        assertFalse(online.findViewById<View>(R.id.extractButton).isEnabled)
    }

    /** The host's media store with one video. */
    class Videos : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(p).apply { addRow(p!!.map { mapOf(MediaStore.Video.Media._ID to 7L, MediaStore.Video.Media.DISPLAY_NAME to "clip.mp4", MediaStore.Video.Media.DURATION to 3000)[it] }) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun aChosenLocalVideoGoesToPublishingAsAVideo() {
        Robolectric.buildContentProvider(Videos::class.java).create(MediaStore.AUTHORITY)
        val (main, sheet) = openExtract("")
        sheet.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        val local = page<UploadLocalVideoFragment>(sheet)
        val list = local.findViewById<RecyclerView>(R.id.recyclerView)
        local.findViewById<View>(R.id.addToEdit).performClick()
        AppHost.run(Duration.ofMillis(100))
        assertEquals(app.getString(R.string.pick_file_no_file_selected), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        AppHost.waitFor { list.getChildAt(0) }.performClick()
        local.findViewById<View>(R.id.addToEdit).performClick()
        val publish = shadowOf(main).nextStartedActivity
        assertEquals(2, publish.getIntExtra("publish_type", 0))
        val file = publish.getParcelableArrayListExtra<UploadMediaFile>("extra_upload_media_files")!!.single()
        assertEquals(Uri.parse("content://media/external/video/media/7"), file.uri)
        assertEquals(PickFileType.VIDEO, file.type)
    }
}
