/*
 * Lets the user choose which system sounds (ringtone, notification, alarm) a work's audio should
 * become, then downloads the file, registers it in MediaStore and sets it as the chosen defaults.
 * The public setRingtone first makes sure the app may write system settings, then shows a
 * multi-choice dialog. The dialog's save button calls the private overload with the three checked
 * flags. That overload passes a callback to IoUtils.download, and the callback inserts the file
 * and applies the defaults. The checked flags live in the object, so they are shared by every
 * dialog and kept between calls.
 */
package com.syrino.ringtone.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork

object RingtoneUtils {

    // Checked targets in the dialog: ringtone, notification, alarm
    private var optionsBoolean = booleanArrayOf(false, false, false)

    /**
     * Builds the chooser dialog but only shows it when writing system settings is already allowed.
     */
    fun setRingtone(pepperWork: PepperWork, context: Context) {

        val set_ringtone_types = context.resources.getStringArray(R.array.set_ringtone_types)
        val builder =
            AlertDialog.Builder(context).setTitle(R.string.set_ringtone_set_as)
                .setMultiChoiceItems(set_ringtone_types, optionsBoolean) { dialog, which, isChecked ->
                    optionsBoolean[which] = isChecked
                }
                .setPositiveButton(R.string.set_ringtone_save) { _, _ ->
                    setRingtone(
                        pepperWork,
                        context,
                        optionsBoolean[0],
                        optionsBoolean[1],
                        optionsBoolean[2]
                    )
                }
                .setNegativeButton(R.string.set_ringtone_cancel) { dialog, which -> }
        val dialog = builder.create()

        // From API 23, setActualDefaultRingtoneUri needs the write-settings grant. Without it, the
        // user is sent to the grant screen and the method returns without showing the dialog, so
        // they must start again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:${context.applicationContext.packageName}")
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context needs a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                return
            }
        }

        dialog.show()
    }

    /**
     * The three flags decide which defaults change. If none is set, the file is still downloaded
     * and inserted.
     */
    private fun setRingtone(
        pepperWork: PepperWork,
        context: Context,
        shouldSetRing: Boolean,
        shouldSetMessage: Boolean,
        shouldSetAlarm: Boolean
    ) {

        val currentRingtoneUri =
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
        val currentMessageUri =
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
        val currentAlarmUri =
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
        val url = pepperWork.url
        val directory = Environment.DIRECTORY_MUSIC
        // For example, a workName of "Rain" gives "Rain.mp3" in the Music directory.
        val fileName: String = "${pepperWork.workName}.mp3"

        // Called once the download finishes, with the downloaded file's uri and path
        val insertUri: (Uri?, String?) -> Unit = { uri: Uri?, path: String? ->
            Log.d("Rintone", path)

            val contentValues = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, pepperWork.workName)
                put(MediaStore.Audio.Media.DISPLAY_NAME, pepperWork.workName)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3")
                // All three flags are set whatever the user chose, so the entry can be listed in
                // each system sound picker.
                put(MediaStore.Audio.Media.IS_RINGTONE, true)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                put(MediaStore.Audio.Media.IS_ALARM, true)
            }

            var insertedUri: Uri? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("Ringtone", "Build.VERSION_CODES.Q")
                // On Q and later the row is created first, and the downloaded bytes are then
                // copied into it through the content resolver.
                insertedUri = context.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                // If the copy throws, insertedUri is reset to null, so no default is changed.
                if (insertedUri != null && uri != null) {
                    try {
                        context.contentResolver.openOutputStream(insertedUri).use { output ->
                            val input = IoUtils.getInputStream(context, uri)
                            input?.use {
                                if (output != null) {
                                    input.copyTo(output)
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        Log.d("Ringtone", "${e}")
                        insertedUri = null
                    }
                }
            } else {
                // Before Q the row points at the file path. Any existing row for the same path is
                // deleted first, so setting the same file again does not add a duplicate. A null
                // path leaves insertedUri null, so nothing is set.
                if (path != null) {
                    contentValues.put(MediaStore.Audio.Media.DATA, path)
                    val contentUri = MediaStore.Audio.Media.getContentUriForPath(path)
                    context.contentResolver.delete(
                        contentUri,
                        MediaStore.MediaColumns.DATA + "=?",
                        arrayOf(path)
                    )
                    insertedUri = context.contentResolver.insert(contentUri, contentValues)
                }
            }
            if (insertedUri != null) {
                // Each checked target is set on its own. For example, ringtone plus alarm gives
                // two calls with the same uri.
                if (shouldSetRing) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_RINGTONE,
                        insertedUri
                    )
                }
                if (shouldSetMessage) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        insertedUri
                    )
                }
                if (shouldSetAlarm) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_ALARM,
                        insertedUri
                    )
                }
            }
        }
        // The insertion and the default changes happen only inside insertUri, using the uri and
        // path that download passes to it.
        IoUtils.download(context,url,directory,fileName,insertUri)
    }
}
