package com.syrino.ringtone

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.media.audioplay.MusicService
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

/**
 * The host's part of running the app under Robolectric: a fresh process's state, the server
 * stand-in with the test channel pointed at it, the music service bound, the activities the app
 * starts followed, and what the screen shows.
 */
object AppHost {
    /** Starts the server stand-in, points the app at it and binds the music service, as a new process. */
    fun start(): StubServer {
        val app = RuntimeEnvironment.getApplication()
        // Bugly's crash handler ends the process on a background thread's exception; the host's JVM runs every test.
        Thread.setDefaultUncaughtExceptionHandler(null)
        MusicServiceConnection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val server = StubServer().start()
        SharedPrefsUtils.putBoolean("key_debug_channel_enabled", true, app)
        SharedPrefsUtils.putString(ApiClient.KEY_DEBUG_CHANNEL_URL, server.baseUrl, app)
        return server
    }

    /**
     * Stops the server stand-in, then runs the app until its requests have ended and their answers
     * have reached the screen, so none lands while the host sets up the next test.
     */
    fun stop(server: StubServer) {
        server.stop()
        val retrofit = ApiClient::class.java.getDeclaredField("retrofit\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val dispatcher = ((retrofit.value as Retrofit).callFactory() as OkHttpClient).dispatcher
        waitFor { (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0).takeIf { it } }
        run(Duration.ofMillis(200))
    }

    /** Starts the intent's activity and each activity it starts in turn, running the app for the given seconds. */
    fun launch(intent: Intent, seconds: Long): Activity {
        var activity = create(intent)
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            run(Duration.ofMillis(100))
            activity = shadowOf(activity).nextStartedActivity?.let { create(it) } ?: activity
        }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun create(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Lets the main looper run for the given time of the app's clock, with real time for the network. */
    fun run(time: Duration) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(time)
    }

    /** Waits, running the app, until value gives non-null; fails after the given seconds. */
    fun <T> waitFor(seconds: Long = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            run(Duration.ofMillis(50))
        }
        return value() ?: throw AssertionError("timed out")
    }

    /**
     * Logs in through the app's own login screen with the phone and the SMS code the server sent
     * to it (as the user's phone would show it); returns the screen the login led to.
     */
    fun logIn(server: StubServer, phone: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        val login = create(LoginActivity.newIntent(app, 0))
        login.findViewById<EditText>(R.id.phoneEditText).setText(phone)
        login.findViewById<View>(R.id.termText).performClick()
        login.findViewById<View>(R.id.sendCodeButton).performClick()
        val code = waitFor { server.smsCode(phone) }
        login.findViewById<EditText>(R.id.codeEditText).setText(code)
        login.findViewById<View>(R.id.loginButton).performClick()
        return create(waitFor { shadowOf(login).nextStartedActivity })
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** WeChat's answer to the app's request, as WeChat starts the app's WXEntryActivity with it. */
    fun weChatAnswer(resp: BaseResp): Intent {
        val app = RuntimeEnvironment.getApplication()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        return shadowOf(app).nextStartedActivity
    }
}
