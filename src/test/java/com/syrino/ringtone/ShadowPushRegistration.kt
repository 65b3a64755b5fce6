package com.syrino.ringtone

import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host has no push channel: registration starts none of UMeng's connection services. */
@Implements(PushAgent::class)
open class ShadowPushRegistration {
    @Implementation
    fun register(callback: IUmengRegisterCallback) {
    }
}
