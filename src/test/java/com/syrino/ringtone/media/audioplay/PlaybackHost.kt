package com.syrino.ringtone.media.audioplay

import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Proxy

/** The host's media session service: routes controller calls to the session and session updates to controllers. */
@Implements(MediaSessionManager::class)
class ShadowSessionService : ShadowMediaSessionManager() {
    @Implementation
    protected fun createSession(cbStub: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession =
        HostSession(cbStub).session
}

/** Lets framework MediaControllers talk to the session binder instead of Robolectric's stand-in. */
@Implements(MediaController::class)
class ShadowRealMediaController

/** An AudioTrack that plays in step with the clock rather than at once. */
@Implements(AudioTrack::class)
class ShadowClockedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt = -1L

    private fun elapsedMs() = playedMs + if (startedAt < 0) 0 else SystemClock.uptimeMillis() - startedAt

    @Implementation
    override fun play() {
        super.play()
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedMs = elapsedMs()
        startedAt = -1
    }

    @Implementation
    override fun getPlaybackHeadPosition() =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()
}

private class HostSession(private val callback: ISessionCallback) {
    private val controllerCallbacks = mutableListOf<ISessionControllerCallback>()
    private var metadata: MediaMetadata? = null
    private var state: PlaybackState? = null
    private val renamed = mapOf("sendCustomAction" to "onCustomAction", "sendCommand" to "onCommand", "skipToQueueItem" to "onSkipToTrack")

    val controller: ISessionController = proxy { name, args ->
        when (name) {
            "registerCallback" -> controllerCallbacks.add(args[1] as ISessionControllerCallback)
            "getMetadata" -> metadata
            "getPlaybackState" -> state
            else -> {
                val target = renamed[name] ?: "on" + name.replaceFirstChar(Char::uppercaseChar)
                ISessionCallback::class.java.methods.find { it.name == target && it.parameterCount == args.size + 2 }
                    ?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
                null
            }
        }
    }

    val session: ISession = proxy { name, args ->
        when (name) {
            "getController" -> controller
            "getBinderForSetQueue" -> Binder()
            "setMetadata" -> (args[0] as MediaMetadata?).also { m -> metadata = m; controllerCallbacks.forEach { it.onMetadataChanged(m) } }
            "setPlaybackState" -> (args[0] as PlaybackState?).also { s -> state = s; controllerCallbacks.forEach { it.onPlaybackStateChanged(s) } }
            else -> null
        }
    }

    private inline fun <reified T> proxy(crossinline handle: (String, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val result = if (method.name == "asBinder") binder else handle(method.name, args ?: arrayOf())
            when {
                method.returnType == Void.TYPE -> null
                result != null && method.returnType.isInstance(result) -> result
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == java.lang.Long.TYPE -> 0L
                method.returnType == java.lang.Integer.TYPE -> 0
                else -> null
            }
        } as T
    }
}
