/*
 * Renders a vocal file through SoundTouch into a new WAV in the fragment's cache directory, and
 * the suspend wrapper keeps that blocking work on the IO dispatcher. On success the output path is
 * cached with the fragment's current vocalTempo and control passes to
 * cropShiftedVocalAndCalculateDownbeats; on failure the error is shown in a toast.
 */
package com.syrino.ringtone.module.filter.view

import android.widget.Toast
import com.syrino.ringtone.module.enjoy.SoundTouch
import com.syrino.ringtone.utils.LogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun processVocalShift(
    fragment: AddFilterFragment, tempo: Float,
    soundTouch: SoundTouch, filePath: String
) {

    val timeStart = System.currentTimeMillis()
    // vocalResult must already be set, because its uploadedFileName names the temp file.
    val file = File.createTempFile("${fragment.vocalResult!!.uploadedFileName}_shift", ".wav", fragment.requireContext().cacheDir)
    val result = soundTouch.processFile(filePath, file.canonicalPath)
    val timeEnd = System.currentTimeMillis()
    val duration = 0.001f * (timeEnd - timeStart)
    // check for Success/Failure
    LogUtils.d("Processing done, duration $duration sec.")
    if (result != 0) {
        LogUtils.d("Failure：${SoundTouch.getErrorString()}")
        val errorString = SoundTouch.getErrorString()
        // Toasts and dialogs need the main thread, so this work is posted there from the IO
        // worker.
        fragment.requireActivity().runOnUiThread {
            Toast.makeText(fragment.requireContext(), "Vocal Shift Failure：$errorString", Toast.LENGTH_SHORT).show()
            fragment.dialog.dismiss()
        }
    } else {
        LogUtils.d("Success")

        fragment.vocalFilePath = file.canonicalPath
        fragment.cacheVocalShiftPathList.add(Pair(fragment.vocalFilePath!!, fragment.vocalTempo))

        fragment.cropShiftedVocalAndCalculateDownbeats()
    }

}

/**
 * Runs the shift on the IO dispatcher, off the main thread.
 */
suspend fun AddFilterFragment.vocalShiftTask(tempo: Float, soundTouch: SoundTouch, filePath: String) =
    withContext(Dispatchers.IO) {
        processVocalShift(this@vocalShiftTask, tempo, soundTouch, filePath)
    }
