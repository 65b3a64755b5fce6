package com.syrino.ringtone.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.liulishuo.okdownload.OkDownloadProvider
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.enjoy.adapter.PublishAdapter
import com.syrino.ringtone.module.enjoy.view.CropFragment
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.enjoy.view.UploadAudioActivity
import com.syrino.ringtone.module.enjoy.view.UploadLocalAudioFragment
import com.syrino.ringtone.module.enjoy.view.UploadWorkFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.stub.server.Work
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.net.HttpURLConnection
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

private fun page(screen: PublishActivity, i: Int) = AppHost.waitFor {
    (screen.findViewById<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i) as PublishAdapter.PublishViewHolder?
}

/** Types the title, chooses the style's tab and taps the tags' chips on one page. */
private fun edit(page: PublishAdapter.PublishViewHolder, title: String?, style: Int, vararg tags: String) {
    title?.let { page.title.requestFocus(); page.title.setText(it); page.title.clearFocus() }
    AppHost.waitFor { page.tabLayout!!.getTabAt(style) }.select()
    tags.forEach { tag -> AppHost.waitFor { AppHost.views(page.chipGroup).firstOrNull { it is TextView && it.text == "#$tag" } }.performClick() }
}

/** Titles, styles and tags the publish screen's one item and publishes it as the user does; returns the work the server then holds. */
fun publishOne(server: StubServer, intent: Intent, title: String): Work {
    val screen = Robolectric.buildActivity(PublishActivity::class.java, intent).setup().get()
    edit(page(screen, 0), title, 1, "edm")
    screen.findViewById<View>(R.id.publish).performClick()
    return AppHost.waitFor(30) { server.store.liveWorks().firstOrNull { it.name == title } }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProbingRetriever::class, MoreActionJobTest.MediaScanner::class])
class PublishJobTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private val phone = "13800000026"
    private var duration = 0
    private var tune = ByteArray(0)

    @Before
    fun setUp() {
        server = AppHost.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppHost.logIn(server, phone)
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
        AudioHost.clear()
    }

    private fun me() = server.store.accounts.values.first { it.phone == phone }.id
    private fun myWorks() = server.store.works.values.filter { it.accountId == me() }

    /** Picks the first [count] local files, named [name]1.mp3 and on, from the Enjoy tab's upload sheet and opens them for publishing. */
    private fun publishScreen(count: Int, name: String = "tune"): PublishActivity {
        // The phone's files are mp3s, made from one of the server's tunes.
        val wav = File(app.cacheDir, "tune.wav").apply { writeBytes(URL(server.store.liveWorks().first().url).readBytes()) }
        val mp3 = File(app.cacheDir, "tune.mp3").apply { FFmpeg.execute(arrayOf("-i", wav.path, path)) }
        tune = mp3.readBytes()
        (1..count).forEach { duration = AudioHost.addAudio("$name$it.mp3", tune).duration }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.enjoyFragment
        AppHost.waitFor { main.findViewById<View>(R.id.uploadMusic) }.performClick()
        val sheet = AppHost.waitFor { main.supportFragmentManager.fragments.filterIsInstance<UploadLocalAudioFragment>().firstOrNull()?.view }
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until count).forEach { AppHost.waitFor { list.findViewHolderForAdapterPosition(it) }.itemView.performClick() }
        sheet.findViewById<View>(R.id.addToEdit).performClick()
        return Robolectric.buildActivity(PublishActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Crops the second item to 1 s .. its end - 1 s. */
    private fun cropSecond(screen: PublishActivity) {
        page(screen, 1).crop.performClick()
        val sheet = AppHost.waitFor(30) { screen.supportFragmentManager.fragments.filterIsInstance<CropFragment>().firstOrNull()?.view }
        repeat(2) { sheet.findViewById<View>(R.id.endReduce).performClick(); sheet.findViewById<View>(R.id.startAdd).performClick() }
        sheet.findViewById<View>(R.id.cropAudio).performClick()
        AppHost.waitFor(30) { (screen.findViewById<ViewPager2>(R.id.viewPager).adapter as PublishAdapter).mediaFiles[1].uri.takeIf { it.scheme == "file" } }
    }

    private fun publish(screen: PublishActivity) {
        screen.findViewById<View>(R.id.publish).performClick()
        AppHost.waitFor(30) { shadowOf(screen).nextStartedActivity?.component?.className?.takeIf { it == MainActivity::class.java.name } }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.upload_success)))
    }

    @Test
    fun localFilesTitledStyledTaggedWithACoverAndACropBecomeTheAccountsWorks() {
        val screen = publishScreen(3)
        edit(page(screen, 0), "晨光", 1, "edm", "bass")
        edit(page(screen, 1), "夜雨", 4, "rain")
        page(screen, 2).delete.performClick()
        page(screen, 0).coverChoose!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The host's gallery hands back a picture, which the crop screen stand-in crops.
        val picture = File(app.cacheDir, "cover.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(screen).receiveResult(AppHost.waitFor { shadowOf(screen).nextStartedActivityForResult }.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(screen).nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        AppHost.views(cropper.window.decorView).first { it is Button && it.text == "完成" }.performClick()
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        cropSecond(screen)
        publish(screen)
        val works = myWorks().sortedBy { it.id }
        assertEquals(listOf("晨光", "electro", "edm", "bass", "夜雨", "relax", "rain"), works.flatMap { listOf(it.name, it.style) + it.subTags })
        assertArrayEquals(tune, URL(works[0].url).readBytes())
        val cropped = File(app.cacheDir, "work.mp3").apply { writeBytes(URL(works[1].url).readBytes()) }
        assertEquals(duration - 2000.0, AudioHost.durationMs(cropped.path)!!.toDouble(), 100.0)
        assertArrayEquals(File(UCrop.getOutput(shadowOf(cropper).resultIntent)!!.path!!).readBytes(), URL(works[0].cover).readBytes())
        assertEquals(200, (URL(works[1].cover).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun oneOfMyWorksInTheAudioEditorIsDownloadedAndPublished() {
        AppHost.logIn(server, "19900000001")
        // OkDownload's provider, free space, and a media store that takes no inserts: the copy in Music stays a plain path.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, app.packageName + ".com.liulishuo.okdownload")
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 shl 20, 1 shl 20, 1 shl 20)
        Robolectric.setupContentProvider(AudioHost.MediaProvider::class.java, MediaStore.AUTHORITY)
        val editor = Robolectric.buildActivity(UploadAudioActivity::class.java, UploadAudioActivity.newIntent(app, 2)).setup().get()
        AppHost.run(Duration.ofMillis(300))
        editor.findViewById<View>(R.id.uploadWork).performClick()
        val sheet = AppHost.waitFor { editor.supportFragmentManager.fragments.filterIsInstance<UploadWorkFragment>().firstOrNull()?.view }
        val item = AppHost.waitFor { sheet.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) }.itemView
        val mine = server.store.liveWorks().single { it.name == item.findViewById<TextView>(R.id.title).text }
        item.performClick()
        sheet.findViewById<View>(R.id.addToEdit).performClick()
        val work = publishOne(server, AppHost.waitFor(30) { shadowOf(editor).nextStartedActivity }, "再发一次")
        assertArrayEquals(URL(mine.url).readBytes(), URL(work.url).readBytes())
    }

    @Test
    fun eachPageKeepsItsOwnStyleAfterTheSecondIsCroppedAndRestyled() {
        val screen = publishScreen(2)
        edit(page(screen, 0), "古韵", 3, "guzheng")
        // The user swipes to the second page to edit and crop it.
        screen.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        edit(page(screen, 1), "清风", 4, "rain")
        cropSecond(screen)
        edit(page(screen, 1), null, 4)
        publish(screen)
        assertEquals(listOf("古韵", "ancientry", "guzheng", "清风", "relax", "rain"), myWorks().sortedBy { it.id }.flatMap { listOf(it.name, it.style) + it.subTags })
    }

    @Test
    fun anItemWithoutATitleIsNotPublished() {
        val screen = publishScreen(1)
        edit(page(screen, 0), null, 1, "edm")
        screen.findViewById<View>(R.id.publish).performClick()
        AppHost.run(Duration.ofMillis(300))
        assertTrue(ShadowToast.showedToast(app.getString(R.string.upload_set_name_hint)))
        assertEquals(listOf<Any>(), myWorks())
    }

    @Test
    fun aTypedTitleWithADotStaysWholeWhenItsPageMovesUp() {
        val screen = publishScreen(2)
        // The second page is titled but left without tags, and moves up when the first is deleted.
        edit(page(screen, 1), "v1.2 remix", 1)
        page(screen, 0).delete.performClick()
        AppHost.run(Duration.ofMillis(300))
        screen.findViewById<View>(R.id.publish).performClick()
        AppHost.run(Duration.ofMillis(300))
        assertEquals(app.getString(R.string.upload_set_tag_hint, "v1.2 remix"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUntitledFileNamedWithDotsLosesOnlyItsExtension() {
        val screen = publishScreen(1, "my.song")
        edit(page(screen, 0), null, 1)
        AppHost.run(Duration.ofMillis(300))
        screen.findViewById<View>(R.id.publish).performClick()
        AppHost.run(Duration.ofMillis(300))
        assertEquals(app.getString(R.string.upload_set_tag_hint, "my.song1"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "fr")
    fun inAnotherLanguageTheTagsShowInEnglishAndArePublished() {
        val screen = publishScreen(1)
        edit(page(screen, 0), "Aube", 1, "edm")
        publish(screen)
        assertEquals(listOf("Aube", "electro", "edm"), myWorks().flatMap { listOf(it.name, it.style) + it.subTags })
    }
}
