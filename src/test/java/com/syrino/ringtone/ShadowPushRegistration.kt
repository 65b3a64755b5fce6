package com.syrino.ringtone

import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host has no push channel: registration starts none of UMeng's connection services; aliases sent to UMeng's servers are recorded. */
@Implements(PushAgent::class)
class ShadowPushRegistration {
    companion object {
        val aliases = mutableListOf<Pair<String, String>>()
    }

    @Implementation
    fun register(callback: IUmengRegisterCallback) {
    }

    @Implementation
    fun setAlias(alias: String, type: String, callback: UTrack.ICallBack) {
        aliases += alias to type
        callback.onMessage(true, "")
    }
}
