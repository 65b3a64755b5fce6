package com.syrino.ringtone.module.extract

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import com.syrino.ringtone.module.upload.viewmodel.UploadViewModel
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils

/**
 * Shared by notify and startForeground, so both refer to one notification.
 */
const val RADAR_NOTIFICATION = 45893
private val PERMISSION_DOWNLOAD = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

class ClipboardMonitorService : LifecycleService() {
    // Built directly, not tied to a ViewModelStore, so the framework never calls its onCleared.
    private val uploadViewModel = ViewModelProvider.NewInstanceFactory().create(UploadViewModel::class.java)
    // Assigned in onCreate; onDestroy depends on onCreate having run.
    private lateinit var mClipboardManager: ClipboardManager

    private val mOnPrimaryClipChangedListener = object : ClipboardManager.OnPrimaryClipChangedListener {
        override fun onPrimaryClipChanged() {
            LogUtils.d("FLOAT: onPrimaryClipChanged")
            val clip = StringUtils.readClipBoard(this@ClipboardMonitorService)

            if (!clip.isBlank() && clip.isNotEmpty()) {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        mClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = buildNotification()

        nm.notify(RADAR_NOTIFICATION, notification)

        // Uses the same id as the notify call above, so the posted notification becomes the
        // foreground one.
        startForeground(RADAR_NOTIFICATION, notification)
    }

    private fun buildNotification(): Notification {
        // Channels exist only from API 26. Below that, the builder ignores the channel id.
        val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel("clip_monitor", "Radar Service")
                } else {
                    ""
                }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        return notificationBuilder.build()
    }

    private fun createNotificationChannel(
        channelId: String,
        channelName: String
    ): String {
        // IMPORTANCE_NONE: notifications on this channel are not shown to the user.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the clipboard manager stops calling back into a destroyed service.
        mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener)
    }
}
