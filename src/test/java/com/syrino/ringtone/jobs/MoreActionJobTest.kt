package com.syrino.ringtone.jobs

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.ContactsContract
import android.widget.ImageView
import android.widget.ListView
import com.syrino.ringtone.module.common.ContactRingtoneActivity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.liulishuo.okdownload.OkDownloadProvider
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.common.MoreActionFragment
import com.syrino.ringtone.module.common.ShareDialogFragment
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Logs in (first time only), opens the main screen and taps the more button of its first work. */
fun openMoreActions(server: StubServer, main: FragmentActivity? = null): Pair<FragmentActivity, MoreActionFragment> {
    val app = RuntimeEnvironment.getApplication()
    val screen = main ?: AppHost.logIn(server, "13700000001").let { AppHost.launch(Intent(app, MainActivity::class.java), 3) as FragmentActivity }
    AppHost.waitFor { AppHost.views(screen.window.decorView).firstOrNull { it.id == R.id.moreButton && it.isShown } }.performClick()
    return screen to AppHost.waitFor { screen.supportFragmentManager.fragments.filterIsInstance<MoreActionFragment>().firstOrNull { it.view != null } }
}

/** Taps the sheet's item of the given name. */
fun tap(sheet: MoreActionFragment, name: Int) = AppHost.waitFor { AppHost.views(sheet.requireView()).firstOrNull { it is TextView && it.text == sheet.getString(name) } }
    .let { (it.parent as View).findViewById<View>(R.id.moreActionItemIcon).performClick() }

/** The host's media store: each row's data is a file in the cache folder, found by its display name. */
class MediaStoreHost : ContentProvider() {
    val rows = HashMap<String, Uri>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.size + 1L).also { u ->
        val file = File(context!!.cacheDir, u.path!!.replace('/', '_'))
        rows[values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)] = u
        shadowOf(context!!.contentResolver).run { registerOutputStreamSupplier(u) { file.outputStream() }; registerInputStreamSupplier(u) { file.inputStream() } }
    }
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}

/** The host's storage for a download: permission granted, free space, OkDownload's provider and the media store. */
fun hostStorage(): MediaStoreHost = RuntimeEnvironment.getApplication().let { app ->
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    Robolectric.setupContentProvider(OkDownloadProvider::class.java, app.packageName + ".com.liulishuo.okdownload")
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 shl 20, 1 shl 20, 1 shl 20)
    Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
}

/** The host's contacts: one contact, whose ringtone updates are kept. */
class ContactsHost : ContentProvider() {
    var ringtone: String? = null
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(p!!.map { mapOf("_id" to 7, "display_name" to "Ann", "starred" to 1)[it] }) }
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1.also { ringtone = v!!.getAsString("custom_ringtone") }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [MoreActionJobTest.MediaScanner::class])
class MoreActionJobTest {
    /** The host's media scanner: answers each scanned file, and keeps the paths. */
    @Implements(MediaScannerConnection::class)
    class MediaScanner {
        companion object {
            val scanned = mutableListOf<String>()

            @JvmStatic
            @Implementation
            fun scanFile(context: Context, paths: Array<String>, types: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) =
                paths.forEach {
                    scanned += it
                    callback?.onScanCompleted(it, Uri.fromFile(File(it)))
                }
        }
    }

    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaStoreHost

    @Before
    fun setUp() {
        server = AppHost.start()
        media = hostStorage()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    private fun audio(id: Long) = server.store.works[id]!!.let { w -> java.net.URL(w.url).readBytes() }

    private fun share(main: FragmentActivity, target: Int): ShareDialogFragment {
        val (_, sheet) = openMoreActions(server, main)
        tap(sheet, R.string.dialog_share)
        val share = AppHost.waitFor { main.supportFragmentManager.fragments.filterIsInstance<ShareDialogFragment>().firstOrNull { it.view != null } }
        AppHost.waitFor { share.requireView().findViewById<ImageView>(R.id.shareQRCode).drawable }
        AppHost.waitFor { share.requireView().findViewById<RecyclerView>(R.id.shareTargetsGrid).getChildAt(target) }.performClick()
        return share
    }

    @Test
    fun favoriteFollowRingtoneDownloadAndCopyTheLink() {
        val (main, sheet) = openMoreActions(server)
        val work = sheet.pepperWork
        val me = AccountUtils.getCurrentAccountId(app)
        tap(sheet, R.string.dialog_collect)
        AppHost.waitFor { server.store.collects.firstOrNull { it.accountId == me && it.workId == work.workId && !it.deleted } }
        val follow = sheet.requireView().findViewById<View>(R.id.followButton)
        follow.performClick()
        AppHost.waitFor { server.store.follows.firstOrNull { it.followerId == me && it.followedId == work.accountId && !it.unfollowed } }
        AppHost.waitFor { AppHost.texts(follow).takeIf { "已关注" in it } }

        tap(sheet, R.string.dialog_ringtone)
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            listView.performItemClick(listView, 0, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val ringtone = AppHost.waitFor { RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) }
        assertArrayEquals(audio(work.workId), app.contentResolver.openInputStream(ringtone)!!.readBytes())
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))

        val downloads = server.store.works[work.workId]!!.downloads
        tap(sheet, R.string.dialog_download)
        AppHost.waitFor { server.store.works[work.workId]!!.takeIf { it.downloads == downloads + 1 } }
        val music = AppHost.waitFor { media.rows[work.workName + ".mp3"] }
        assertArrayEquals(audio(work.workId), AppHost.waitFor { app.contentResolver.openInputStream(music)!!.readBytes().takeIf { it.isNotEmpty() } })

        share(main, 3)
        assertEquals(true, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
            .contains("https://music.example/share/song/${work.workId}"))
    }

    @Test
    fun aDownloadEndingAfterLogOutStillLandsWithItsToast() {
        // The sheet opens only for a logged-in user, who logs out before the file is downloaded.
        val (_, sheet) = openMoreActions(server)
        val work = sheet.pepperWork
        tap(sheet, R.string.dialog_download)
        runBlocking { AccountUtils.logOut(app) }
        AppHost.waitFor { ShadowToast.showedToast(app.getString(R.string.download_success, "Music/丸音")).takeIf { it } }
        assertArrayEquals(audio(work.workId), app.contentResolver.openInputStream(media.rows[work.workName + ".mp3"]!!)!!.readBytes())
    }

    @Test
    fun aDownloadRefreshesTheStoredBalanceAfterTheSheetCloses() {
        AppHost.logIn(server, "13700000001")
        // All of the day's downloads but one are used up on the server.
        synchronized(server.store) { server.store.accounts.values.first { it.phone == "13700000001" }
            .let { it.downloadsOn[server.store.today()] = server.store.downloadBalance(it) - 1 } }
        val (main, sheet) = openMoreActions(server, AppHost.launch(Intent(app, MainActivity::class.java), 3) as FragmentActivity)
        tap(sheet, R.string.dialog_download)
        AppHost.waitFor { main.supportFragmentManager.fragments.none { it is MoreActionFragment }.takeIf { it } }
        AppHost.waitFor { SharedPrefsUtils.getInt("download_balance", -1, app).takeIf { it == 0 } }
    }

    @Test
    fun theSheetStillShowsItsWorkAfterTheScreenIsRecreatedMidDownload() {
        AppHost.logIn(server, "13700000001")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val (_, first) = openMoreActions(server, controller.get())
        val work = first.pepperWork
        tap(first, R.string.dialog_download)
        controller.recreate()
        val sheet = AppHost.waitFor { controller.get().supportFragmentManager.fragments.filterIsInstance<MoreActionFragment>().firstOrNull { it.view != null } }
        assertEquals(work.workName, sheet.requireView().findViewById<TextView>(R.id.title).text.toString())
        AppHost.waitFor { ShadowToast.showedToast(app.getString(R.string.download_success, "Music/丸音")).takeIf { it } }
    }

    @Test
    fun deletingMyOwnWorkRemovesItFromTheServerAndMyList() {
        AppHost.logIn(server, "19900000001")
        val me = AccountUtils.getCurrentAccountId(app)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.newIntent(app, me)).setup().get()
        val (_, sheet) = openMoreActions(server, profile)
        val work = sheet.pepperWork
        assertEquals(me, work.accountId)
        tap(sheet, R.string.dialog_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { server.store.works[work.workId]!!.takeIf { it.deleted } }
        AppHost.waitFor { AppHost.texts(profile.findViewById(R.id.viewPager)).takeIf { work.workName !in it } }
    }

    @Test
    fun closingTheShareSheetAtOnceLeavesNoCrash() {
        val (main, sheet) = openMoreActions(server)
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The user closes the share sheet as soon as it shows, before its poster is drawn.
            main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f is ShareDialogFragment) v.findViewById<View>(R.id.cancel).performClick()
                }
            }, false)
            tap(sheet, R.string.dialog_share)
            repeat(60) { AppHost.run(Duration.ofMillis(50)) }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun thePosterGoesToQqWithAQrCodeOfTheLink() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        val (main, sheet) = openMoreActions(server)
        main.supportFragmentManager.beginTransaction().remove(sheet).commitNow()
        share(main, 0)
        val sent = AppHost.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == "com.tencent.mobileqq" } }
        assertTrue(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) in media.rows.values)
        val png = File(Environment.getExternalStorageDirectory(), "Music/\u4e38\u97f3/share").listFiles()!!.single()
        val image = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        assertEquals("https://music.example/share/song/${sheet.pepperWork.workId}", text)
    }

    @Test
    fun aContactGetsTheDownloadedWorkAsRingtone() {
        val contacts = Robolectric.setupContentProvider(ContactsHost::class.java, ContactsContract.AUTHORITY)
        val work = server.store.run { raw(works.values.first()) }.toPepperWork()
        val screen = Robolectric.buildActivity(ContactRingtoneActivity::class.java,
            Intent(app, ContactRingtoneActivity::class.java).putExtra("extra_pepper_work", work as java.io.Serializable)).setup().get()
        val list = screen.findViewById<ListView>(R.id.listView)
        assertEquals("Ann", AppHost.waitFor { list.getChildAt(0) }.findViewById<TextView>(R.id.pepperNameTextView).text)
        list.performItemClick(list.getChildAt(0), 0, 7)
        val ringtone = Uri.parse(AppHost.waitFor { contacts.ringtone })
        assertArrayEquals(audio(work.workId), app.contentResolver.openInputStream(ringtone)!!.readBytes())
        assertTrue(screen.isFinishing)
    }
}
