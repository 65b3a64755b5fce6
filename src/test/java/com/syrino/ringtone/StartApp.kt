package com.syrino.ringtone

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): a tap on the app's icon, with the server stand-in running. It lets the app
 * run for a few seconds, then prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AppHost.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val activity = AppHost.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, 6)
            println("Screen: ${activity.javaClass.name}")
            AppHost.texts(activity.window.decorView).forEach { println("  $it") }
            println("Screenshot: ${AppHost.screenshot(activity, File("target/start.png")).absolutePath}")
        } finally {
            server.stop()
        }
    }
}
