/*
 * Records audio from the default audio source into an app-private directory, toggled by one button
 * whose icon follows the view model's recording flag. A tap first checks the record permission: if
 * it is held the recording toggles at once, otherwise a rationale dialog is shown or the system is
 * asked. The system's answer comes back through onRequestPermissionsResult, which toggles on
 * success. The live MediaRecorder and the recording flag both sit in RecordViewModel, so
 * toggleRecording reads and writes view model state rather than activity fields.
 */
package com.syrino.ringtone.module.upload

import android.content.Context
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import com.syrino.ringtone.R
import com.syrino.ringtone.module.upload.viewmodel.RecordViewModel
import com.syrino.ringtone.utils.DialogClickListener
import com.syrino.ringtone.utils.PermissionSettingsListener
import com.syrino.ringtone.utils.Toaster
import permissions.dispatcher.PermissionUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
         * pick out the answer to the record-permission request.
         */
        private const val REQUEST_RECORD = 6
    }

    private val viewModel : RecordViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        // Only this observer sets the button icon: toggleRecording changes the flag and the button
        // follows, showing pause while recording and record otherwise.
        viewModel.recording.observe(this) { recording ->
            if (recording) {
                findViewById<AppCompatImageView>(R.id.recordButton).setImageResource(R.drawable.ic_pause)
            } else {
                findViewById<AppCompatImageView>(R.id.recordButton).setImageResource(R.drawable.ic_record)
            }
        }

        findViewById<AppCompatImageView>(R.id.recordButton).setOnClickListener{
            // There are three paths: if the permission is held, toggle now; if the system says a
            // rationale should be shown, explain first in a dialog; otherwise request directly and
            // continue in onRequestPermissionsResult.
            if (PermissionUtils.hasSelfPermissions(this, *MediaPermissions.RECORD)) {
                toggleRecording()
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *MediaPermissions.RECORD)) {
                //rationale
                val request = PermissionRationale(this)
                AlertDialog.Builder(this)
                    .setMessage(R.string.record_permission_rationale)
                    .setPositiveButton(R.string.permission_allow, DialogClickListener(0, request))
                    .setNegativeButton(R.string.permission_cancel, DialogClickListener(1, request))
                    .show()
            } else {
                ActivityCompat.requestPermissions(this, MediaPermissions.RECORD, REQUEST_RECORD)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the screen from the action bar up arrow enabled in onCreate; returning true
            // marks the item as consumed.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Inside run the receiver is the view model, so recording and recorder refer to its fields,
     * while getDir still resolves on the activity. The local recorder in the start branch shadows
     * the field, which is why the last step writes through this.
     */
    fun toggleRecording() {
        viewModel.run {
            if (recording.value == true) {
                // Stop comes before release, and the field is cleared afterwards so the next tap
                // takes the start branch with a fresh MediaRecorder.
                recorder?.apply {
                    stop()
                    release()
                    recording.value = false
                }
                recorder = null
            } else {
                val recorder = MediaRecorder()
                // MediaRecorder needs this order: source, output format, encoder, output file,
                // then prepare and start; the result is a 3GPP container with AMR narrowband
                // audio.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                val dir = getDir("recordings", Context.MODE_PRIVATE)
                // The pattern stamps the name to the second: rec_ followed by eight date digits,
                // an underscore and six time digits.
                val name = "rec_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())}"
                recorder.setOutputFile(File(dir, name.toString()).canonicalPath)
                try {
                    recorder.prepare()
                } catch (e: IOException) {
                    Log.e("RecordViewModel", "prepare() failed")
                    recorder.release()
                    return
                }
                recorder.start()

                // The flag and the field are set only after start has returned.
                recording.value = true
                this.recorder = recorder
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RECORD) {
            // On success the tap that triggered the request is carried out.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                toggleRecording()
            } else {
                // After a denial, no rationale means the user chose not to be asked again, so this
                // dialog offers the settings screen as the only way forward.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *MediaPermissions.RECORD)) {
                    // Permission was denied and the dialog was not shown so check if it was Never Ask Again
                    AlertDialog.Builder(this)
                        .setMessage(R.string.record_permission_rationale)
                        .setPositiveButton(R.string.permission_settings, PermissionSettingsListener(this))
                        .setNegativeButton(R.string.permission_cancel, null)
                        .show()
                } else {
                    Toaster.show(this, R.string.permission_denied)
                }

            }
        }
    }
}
