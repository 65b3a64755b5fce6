package com.syrino.ringtone.jobs

import com.syrino.ringtone.ShadowPushRegistration
import android.content.Intent
import android.widget.TextView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.syrino.ringtone.module.umeng.view.MipushTestActivity
import com.syrino.ringtone.utils.AccountUtils
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** UMeng's servers, which the alias goes to: records it. */
@Implements(PushAgent::class)
class ShadowPushAgent : ShadowPushRegistration() {
    companion object {
        val aliases = mutableListOf<Pair<String, String>>()
    }

    @Implementation
    fun setAlias(alias: String, type: String, callback: UTrack.ICallBack) {
        aliases += alias to type
        callback.onMessage(true, "")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPushAgent::class], instrumentedPackages = ["com.umeng.message.PushAgent"])
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhoneLoginSetsTheAccountIdAsThePushAlias() {
        val server = AppHost.start()
        try {
            AppHost.logIn(server, "13800000002")
            val id = server.store.accounts.values.first { it.phone == "13800000002" }.id
            assertEquals(id, AccountUtils.getCurrentAccountId(app))
            assertEquals(listOf(id.toString() to UmengUtils.ALIAS_TYPE), ShadowPushAgent.aliases)
        } finally {
            server.stop()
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
