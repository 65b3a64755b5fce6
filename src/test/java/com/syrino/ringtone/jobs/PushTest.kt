package com.syrino.ringtone.jobs

import android.content.Intent
import android.widget.TextView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.ShadowPushRegistration
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.syrino.ringtone.module.umeng.view.MipushTestActivity
import com.syrino.ringtone.utils.AccountUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhoneLoginSetsTheAccountIdAsThePushAlias() {
        val server = AppHost.start()
        ShadowPushRegistration.aliases.clear()
        try {
            AppHost.logIn(server, "13800000002")
            val id = server.store.accounts.values.first { it.phone == "13800000002" }.id
            assertEquals(id, AccountUtils.getCurrentAccountId(app))
            assertEquals(listOf(id.toString() to UmengUtils.ALIAS_TYPE), ShadowPushRegistration.aliases)
        } finally {
            AppHost.stop(server)
        }
    }

    @Test
    fun aNotificationShowsItsBodyAndAnEmptyOneChangesNothing() {
        val push = Robolectric.buildActivity(MipushTestActivity::class.java, Intent(app, MipushTestActivity::class.java)).setup().get()
        push.onMessage(Intent().putExtra("body", "{\"title\":\"新铃声\"}"))
        AppHost.run(Duration.ofMillis(100))
        val text = push.findViewById<TextView>(R.id.mipushTextView)
        assertEquals("{\"title\":\"新铃声\"}", text.text.toString())
        push.onMessage(Intent().putExtra("body", ""))
        AppHost.run(Duration.ofMillis(100))
        assertEquals("{\"title\":\"新铃声\"}", text.text.toString())
    }
}
